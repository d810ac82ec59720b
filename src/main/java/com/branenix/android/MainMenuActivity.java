/*
 * Hosts the app's main screen: a navigation drawer beside a content frame that swaps between the
 * rider setup, driver setup and payment details fragments. onCreate builds the drawer. It then
 * places the first fragment, chosen from the "fragment" intent extra or, on a fresh start, the
 * rider screen. onResume reloads the current user, and when the user passes validation it may ask
 * the server to resume an active ride, may refresh the user, and fills the drawer header. The
 * drawer's click handler and the action bar menu lead to other screens, dialogs and the
 * group-choosing flow, which fetches groups by the user's email and commits the chosen one.
 */
package com.branenix.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branenix.android.client.DriveSession;
import com.branenix.android.client.Group;
import com.branenix.android.client.ICommitChangeListener;
import com.branenix.android.client.IGetGroupsForEmailListener;
import com.branenix.android.client.IResumeListener;
import com.branenix.android.client.Ride;
import com.branenix.android.client.SobrioClientException;
import com.branenix.android.client.SobrioDomainObject;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

import java.util.List;


	public class MainMenuActivity extends SobrioActivity implements
			View.OnClickListener {

		private DrawerLayout mDrawerLayout;
		private ActionBarDrawerToggle mDrawerToggle;
		private RelativeLayout mDrawerList;
		private User m_currentUser;
		private ChooseGroupDialog m_groupDialog;
		private static final String TAG = "Sobrio Main Activity";
		/**
		 * Refreshed from the user's drive approval on each onResume; onClick uses it to choose
		 * between the driver setup screen and the web page in urlDriver.
		 */
		boolean driverAuthorized = false;
		Fragment currentFragment;
		RiderSetupFragment rider;
		/**
		 * Value of the "fragment" intent extra; only "payment" is acted on, and it opens payment
		 * details instead of the rider screen.
		 */
		String fragment = null;
		TextView userName;
		ImageView userPic;
		
		/**
		 * Opened in a browser when a user without drive approval taps the driver row.
		 */
		Uri urlDriver = Uri.parse("http://rideshare.example/become-a-driver#body");
		Uri urlHelp = Uri.parse("http://rideshare.example/about/help#body");

		/*
		 * Handle menu button clicks
		 */

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				// The home button toggles the drawer rather than navigating up.
				if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
					mDrawerLayout.closeDrawer(mDrawerList);
				} else {
					mDrawerLayout.openDrawer(mDrawerList);
				}
				break;
			case R.id.action_default_feedback:
				Intent feedback = new Intent(this, FeedbackActivity.class);
				startActivity(feedback);
				break;
			case R.id.action_default_settings:
				Intent settings = new Intent(this, SettingsActivity.class);
				startActivity(settings);
				break;
			case R.id.action_default_help:
				Intent help = new Intent(Intent.ACTION_VIEW, urlHelp);
				startActivity(help);
				break;
			case R.id.action_choose_campus:
				doChooseGroup();
				break;
			case R.id.action_default_sign_out:
				Logout();
				break;
			default:
				return super.onOptionsItemSelected(item);
			}

			// Every handled item reports true so the event goes no further.
			return true;
		}

		/*
		 * Clicking the drawer elements
		 */
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.rlMenuProfile:
				mDrawerLayout.closeDrawer(mDrawerList);
				ProfileDialog profile = new ProfileDialog(this.m_currentUser);
				profile.show(fm, "profile");
				break;
			case R.id.rlMenuRider:
				// The rider screen is looked up by its tag, so a tap while it is already shown
				// keeps the existing instance and its state. A new one is created only after
				// another fragment has replaced it.
				Fragment rFragment = getSupportFragmentManager().findFragmentByTag("riderFragment");
				if(rFragment == null) {
					
					currentFragment = new RiderSetupFragment();
					fm.beginTransaction().replace(R.id.content_frame, currentFragment, "riderFragment").commit();
					
				}
				actionBar.setTitle("Ride Request");
				mDrawerLayout.closeDrawer(mDrawerList);
				break;
			case R.id.rlMenuDriver:
				mDrawerLayout.closeDrawer(mDrawerList);

				// in case driver has authorized themselves
				// just checking a boolean value

				if (driverAuthorized) {
					
					currentFragment = new DriverSetupFragment();
					// Added without a tag, so once this replaces the rider screen, the next rider
					// tap builds a new rider fragment.
					fm.beginTransaction().replace(R.id.content_frame, currentFragment).commit();
					
				} else {
					Intent driver = new Intent(Intent.ACTION_VIEW, urlDriver);
					startActivity(driver);
				}
				break;

			case R.id.rlMenuPaymentDetails:
				currentFragment = new PaymentDetailsFragment();
				fm.beginTransaction().replace(R.id.content_frame, currentFragment).commit();
				actionBar.setTitle("Payment Details");
				mDrawerLayout.closeDrawer(mDrawerList);
				break;
			// Opens the add-card screen directly; unlike the other rows, this one leaves the
			// drawer as it is.
			case R.id.rlPDNewCard:
				Intent card = new Intent(this, AddCreditCardActivity.class);
				startActivity(card);
				break;
			}
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);

			mDrawerToggle.onConfigurationChanged(newConfig);

		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.activity_sliding_menu);
			
			// Null when the activity was started without the extra.
			fragment = getIntent().getStringExtra("fragment");
			
			m_currentUser = User.GetCurrentUser();
			
			userPic = (ImageView)findViewById(R.id.ivNavDrawerPic);
			userName = (TextView) findViewById(R.id.tvNavDrawerName);
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
			mDrawerList = (RelativeLayout) findViewById(R.id.drawer_list);
			
			// Must run before the branch below, which sets the title on the action bar that this
			// stores.
			setupActionBar();
			
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
					R.drawable.ic_drawer, R.string.drawer_open,
					R.string.drawer_close) {
				// Each close or open invalidates the options menu so that it is rebuilt.
				public void onDrawerClosed(View view) {
					supportInvalidateOptionsMenu();
				}

				public void onDrawerOpened(View drawerView) {
					supportInvalidateOptionsMenu();
				}
			};

			mDrawerLayout.setDrawerListener(mDrawerToggle);
			
				
			// A "payment" extra opens payment details without setting a title; any other non-null
			// value places no fragment here.
			if (fragment != null)
				{
					if(fragment.equals("payment"))
					{
						currentFragment = new PaymentDetailsFragment();
						fm.beginTransaction().replace(R.id.content_frame, currentFragment).commit();
						mDrawerLayout.closeDrawer(mDrawerList);
					}
				}
			else if (savedInstanceState == null){
				currentFragment = new RiderSetupFragment();
				fm.beginTransaction().replace(R.id.content_frame, currentFragment, "riderFragment").commit();
				actionBar.setTitle("Ride Request");
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		}

		@Override
		protected void onPostCreate(Bundle savedInstanceState) {
			super.onPostCreate(savedInstanceState);

			// Syncs the drawer indicator with the drawer's open or closed state once any restored
			// state has been applied.
			mDrawerToggle.syncState();
		}

		@Override
		protected void onStart() {
			super.onStart();
		}

		@Override
		protected void onResume() {
			super.onResume();
			
			CheckPlayServices();
			CheckGoogleAccount();
			
			// Read again here so the checks below use the user as of this resume rather than the
			// one from onCreate.
			m_currentUser = User.GetCurrentUser();
			
			if(CheckUserValidity(m_currentUser, false)) {
				
				// Defaults to true. The payment screen launches this one with false, which skips
				// the resume lookup, and with RefreshUser set to true.
				boolean resume = getIntent().getBooleanExtra("RefreshOnStart", true);
				if(resume) {
					doResume();
				}
				
				boolean refresh = getIntent().getBooleanExtra("RefreshUser", false);
				if (refresh) {
					// Refreshes without a listener, so the header below is filled from the user's
					// data as it stands at this moment.
					m_currentUser.RefreshAsync(null);
				}
				
				ApplyFacebookProfilePictureSmall(m_currentUser, userPic);
				userName.setText(m_currentUser.GetFirstName() + " " + m_currentUser.GetLastName());
				driverAuthorized = m_currentUser.IsDriveApproved();
			}

		}
		
		/**
		 * Hands control to the ride-offer screen with RefreshOnStart false and finishes this
		 * activity, so back does not return to the main menu.
		 */
		private void onCurrentRide(){
			Intent requestOffers = new Intent(this, RideOfferActivity.class);
			requestOffers.putExtra("RefreshOnStart", false);
			startActivity(requestOffers);
			finish();
		}
		
		private void onDriving(){
		}
		
		/**
		 * Asks the server for an active ride or drive session under a loading dialog. An active
		 * ride leaves this screen, a drive session calls onDriving, and an error is only logged.
		 */
		private void doResume(){
			if (m_currentUser != null) {
				this.ShowLoadingDialog();
				m_currentUser.Resume(new IResumeListener() {
					@Override
					public void ResumeComplete(Ride currentRide, DriveSession driveSession, SobrioClientException exception) {
						DismissLoadingDialog();
						if(exception == null){
							// A ride takes priority when both a ride and a drive session are
							// returned.
							if(currentRide != null){
								onCurrentRide();
							}
							else if(driveSession != null){
								onDriving();
							}
						}
						else {
							Log.e(TAG, "Error resuming.", exception);
						}
					}
				});
			}
		}

		/**
		 * Fetches groups matching the user's email and lets the user choose one; the choice is
		 * joined on the local user and then committed to the server.
		 */
		private void doChooseGroup() {
			if (m_currentUser != null) {
				this.ShowLoadingDialog("Getting groups in your area...");
				Group.GetGroupsForEmail(m_currentUser.GetEmail(),
						new IGetGroupsForEmailListener() {
							@Override
							public void GetGroupsForEmailComplete(
									List<Group> groups, SobrioException e) {
								DismissLoadingDialog();
								if (e == null) {
									if (groups.size() > 0) {
										// The first cached group, if any, is preselected in the
										// dialog; with none cached, the dialog opens with no
										// selection.
										Group selectedGroup = null;
										if (m_currentUser.GetCachedGroups()
												.size() > 0) {
											selectedGroup = m_currentUser
													.GetCachedGroups().get(0);
										}
										m_groupDialog = new ChooseGroupDialog(
												groups,
												selectedGroup,
												new ChooseGroupDialog.ChooseGroupDialogListener() {
													public void onGroupChosen(
															Group group) {
														// JoinGroup changes the local user and CommitAsync
														// saves it; on failure a toast asks the user to try
														// again.
														m_currentUser
																.JoinGroup(group);
														ShowLoadingDialog("Saving...");
														m_currentUser
																.CommitAsync(new ICommitChangeListener() {
																	@Override
																	public void CommitChangeComplete(
																			SobrioDomainObject obj,
																			SobrioException exception2) {
																		DismissLoadingDialog();
																		if (exception2 != null) {
																			Toast.makeText(
																					MainMenuActivity.this,
																					"Error joining group, please try again.",
																					Toast.LENGTH_SHORT)
																					.show();

																		}
																	}
																});
													}

													@Override
													public void onGroupChooseCancel() {
													}
												});
										m_groupDialog.show(fm,
												"chooseGroupsFromMain");

									} else {
										// An empty result shows the dialog that offers to request
										// a new group.
										NoGroupsDialog noGroups = new NoGroupsDialog();
										noGroups.show(fm, "noGroups");
									}

								} else {
									Log.e(TAG,
											"Error getting available groups.",
											e);
									Toast.makeText(MainMenuActivity.this,
											"Could not find joinable groups.",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			}

		}

		/**
		 * Stores the action bar in the actionBar field used by onClick and onCreate, and enables
		 * the home button that toggles the drawer.
		 */
		private void setupActionBar() {

			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

		}
	}
