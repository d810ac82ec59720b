/*
 * Runs the terms-of-service screen and returns its outcome to the caller. onResume starts an async
 * fetch of the groups for the current user's email. Tapping Agree, with the network available and
 * the box ticked, sets m_accepted and, once groups are known, offers a group to join. The user is
 * then committed, and the activity finishes with RESULT_OK or UniqueIds.RESULT_ERROR.
 * m_loadingGroups and m_accepted decide whether the Agree tap or the fetch callback, whichever
 * comes second, calls chooseGroup.
 */
package com.branenix.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.branenix.android.client.Group;
import com.branenix.android.client.ICommitChangeListener;
import com.branenix.android.client.IGetGroupsForEmailListener;
import com.branenix.android.client.SobrioDomainObject;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;
import com.branenix.android.utils.UniqueIds;

import java.util.List;

public class AgreementActivity extends SobrioActivity implements View.OnClickListener {
	private static final String TAG = "Sobrio Agreement Activity";
	
	CheckBox cb;
	TextView tv;
	Button agree;
	Button disagree;
	Uri url = Uri.parse("http://app.example/about/terms/#body");
	
	private User m_currentUser;
	
	private List<Group> m_groups;
	private boolean m_loadingGroups = false;
	private boolean m_accepted = false;
	
	private ChooseGroupDialog m_chooseGroupDialog = null;
	
	/* 
	 * What to do when selecting menu option
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
			// Home Button
			case android.R.id.home:
				Intent goHome = new Intent(this, AccountSetupActivity.class);
				// FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to
				// AccountSetupActivity, so a result it sets reaches this screen's caller.
				goHome.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(goHome);
				finish();
				break;
			
		}
	
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
			case R.id.tvToS:
				Intent link = new Intent(Intent.ACTION_VIEW, url);
				
				startActivity(link);
			
				break;
				
			// Declining reports RESULT_CANCELED and skips groups and saving.
			case R.id.bAgreementDisagree:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			
			case R.id.bAgreementAgree:
			
				if (CheckNetwork()) {
					
					if (cb.isChecked()) {
				
						m_accepted = true;
						// While the fetch is running, only a loading dialog is shown. The fetch
						// callback then sees m_accepted, dismisses it and continues to
						// chooseGroup.
						if (m_loadingGroups) {
							ShowLoadingDialog("Finding groups to join...");
						} else {
							chooseGroup();
						}
					
					// Yell at user about having to accept terms
					} else {
						ToSDialog tosDialog = new ToSDialog();
						
						tosDialog.show(fm, "tosDialog");
					}	
				}
			
				break;
		
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		
		m_currentUser = User.GetCurrentUser();	
		
		// Init controls
		cb = (CheckBox) findViewById(R.id.cbToS);
		tv = (TextView) findViewById(R.id.tvToS);
		agree = (Button) findViewById(R.id.bAgreementAgree);
		disagree = (Button) findViewById(R.id.bAgreementDisagree);
		
		// set onClick listeners
		cb.setOnClickListener(this);
		agree.setOnClickListener(this);
		disagree.setOnClickListener(this);
		
		setupActionBar();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		CheckNetwork();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Once Agree was tapped the groups are chosen or saved already; a resume fetches no more.
		if (m_accepted) {
			return;
		}
		// Fetch list of available groups
		m_loadingGroups = true;
		Group.GetGroupsForEmail(m_currentUser.GetEmail(), new IGetGroupsForEmailListener() {

			@Override
			public void GetGroupsForEmailComplete(List<Group> groups, SobrioException e) {
				// Cleared before m_accepted is checked, so an Agree tap after this point calls
				// chooseGroup directly. On error m_groups keeps its earlier value, null on a first
				// fetch, so chooseGroup saves without offering groups.
				m_loadingGroups = false;
				if (e == null) {
					m_groups = groups;
				} else {
					Log.e(TAG, "Error getting groups.", e);
				}
				if (m_accepted) {
					DismissLoadingDialog();
					chooseGroup();
				}
			}
			
		});
	}
	
	private void chooseGroup() {
		// With no groups, or a null list after a failed fetch, no dialog is shown and the user is
		// saved straight away.
		if (m_groups != null && m_groups.size() > 0) {
			m_chooseGroupDialog = new ChooseGroupDialog(m_groups, new ChooseGroupDialog.ChooseGroupDialogListener() {
				
				@Override
				public void onGroupChosen(Group group) {
					// JoinGroup only changes the cached user; it is the commit in updateUser that
					// sends the change.
					m_currentUser.JoinGroup(group);
					if (m_accepted) {
						updateUser();
					}
				}

				@Override
				public void onGroupChooseCancel() {
					// Cancelling the choice still saves the user without a group, so the agreement
					// completes either way.
					updateUser();
					
				}
				
			});
			m_chooseGroupDialog.show(fm, "chooseGroups");
		} else {
			if (m_accepted) {
				updateUser();
			}
		}
	}
	
	private void updateUser() {
		// Kept on screen until the commit callback, which then finishes the activity on both
		// success and failure.
		ShowLoadingDialog(getString(R.string.label_saving));
		m_currentUser.CommitAsync(new ICommitChangeListener() {
			@Override
			public void CommitChangeComplete(SobrioDomainObject object,SobrioException ex) {
				DismissLoadingDialog();
			
				if (ex == null) {
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					// Result code reported to the caller when saving failed
					setResult(UniqueIds.RESULT_ERROR);
					finish();
				}
			}
		});
	}
	
	private void setupActionBar() {
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Sobrio Agreement");
	}
}
