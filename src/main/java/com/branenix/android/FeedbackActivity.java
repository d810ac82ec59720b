/*
 * Collects free text from the user and submits it, and the Intent extra "feedback" picks the title
 * and what happens after sending. onCreate stores that extra in submitSource. The send menu action
 * reads the text box and calls Feedback.SendFeedback, and when the source is "reportDriver" it
 * also calls ReportDriver on the cached current ride. Results arrive through FeedbackSent and
 * ReportDriverComplete, which dismiss the loading dialog and decide whether to finish.
 */
package com.branenix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branenix.android.client.Feedback;
import com.branenix.android.client.IReportDriverListener;
import com.branenix.android.client.ISendFeedbackListener;
import com.branenix.android.client.Report;
import com.branenix.android.client.Ride;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

public class FeedbackActivity
	extends SobrioActivity
	implements ISendFeedbackListener, IReportDriverListener
{
	
	EditText feedbackInput;
	TextView feedbackTitle;
	String feedbackText;
	/**
	 * The "feedback" extra, or null when it is absent; compared only against "group" and
	 * "reportDriver".
	 */
	String submitSource;
	
	private User m_currentUser;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.actionmenu_feedback, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True only for the send action; the home case finishes but still returns false.
		boolean consumed = false;
		
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish(); // Goes back to calling activity.
			break;
			
		case R.id.action_send_feedback:
			// Read at send time, so the submitted text is whatever the box holds when the action
			// is tapped.
			feedbackText = feedbackInput.getText().toString();
			
			if ((submitSource != null) && (submitSource.contentEquals("reportDriver")))
			{
				ShowLoadingDialog();
				Ride.GetCachedCurrentRide().ReportDriver(feedbackText, this);
			}
			
			// Sends text feedback
			ShowLoadingDialog();
			Feedback.SendFeedback(feedbackText, this);
			consumed = true;
		}
		
		return consumed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setupActionBar();
		
		feedbackTitle = (TextView) this.findViewById(R.id.tvFeedbackTitle);
		feedbackInput = (EditText) this.findViewById(R.id.etFeedback);
		
		// Adjust the title to the reason the feedback form was opened
		Intent intent = getIntent();
		// Any other non-null value keeps the layout's default title.
		submitSource = intent.getStringExtra("feedback");
		if (submitSource != null)
		{
			if (submitSource.contentEquals("group"))
			{
				feedbackTitle.setText("What's the name of your university?");
			}
			
			if (submitSource.contentEquals("reportDriver"))
			{
				feedbackTitle.setText("Please provide more information");
			}
		}
		
		// Cache current user
		m_currentUser = User.GetCurrentUser();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		CheckNetwork();
	}
	
	
	
	private void setupActionBar()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("New Message");
	}

	/**
	 * With source "group", a successful send returns RESULT_OK and finishes. With no source it
	 * thanks the user and finishes. With any other source it stays open here, and "reportDriver"
	 * is finished by ReportDriverComplete. On error only a toast is shown, so the user can send
	 * again.
	 */
	@Override
	public void FeedbackSent(Feedback feedback, SobrioException e) {
		DismissLoadingDialog();
		
		if (e == null)
		{
			if (submitSource != null)
			{
				if (submitSource.contentEquals("group")) {
					
					// Just store the result as completed.
					this.setResult(Activity.RESULT_OK);
					
					finish();
				}

			} else {
				// Message for all other submits
				Toast.makeText(this, "Thank you for your feedback!", Toast.LENGTH_SHORT).show();
				
				// Goes back to calling activity.
				finish();				
			}
		} else {
			Toast.makeText(this, "Error submitting feedback.", Toast.LENGTH_SHORT).show();
		}
	}
	

	@Override
	public void ReportDriverComplete(Report report, Ride ride, SobrioException e) {
		DismissLoadingDialog();
		
		if (e != null)
		{
			Toast.makeText(this, "Error reporting driver", Toast.LENGTH_SHORT).show();
		} else {
			startActivity(new Intent(this, MainMenuActivity.class));
			finish();
		}		
	}
	 
}
