/*
 * Settings screen that sends each tapped row to its destination: an in-app activity, a web page
 * opened through ACTION_VIEW, or a dialog. onCreate sets the layout and an Up-enabled action bar,
 * and onClick switches on the tapped view's id. The rate-driver row builds a dialog whose two
 * thumb buttons share the rateUp and rateDown flags and swap their background drawables to match.
 * Dialog and fragment-manager state comes from SobrioActivity.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

public class SettingsOld extends SobrioActivity implements View.OnClickListener {

	ImageButton thumbUp;
	ImageButton thumbDown;
	Uri urlDriver = Uri.parse("http://rides.example/become-a-driver#body");
	Uri urlHelp = Uri.parse("http://rides.example/about/help#body");
	Uri urlAbout = Uri.parse("http://rides.example/about#body");
	/**
	 * After any thumb tap at most one of these is true; both are reset each time the rate dialog
	 * opens.
	 */
	boolean rateUp = false;
	boolean rateDown = false;
	
	/**
	 * Only the payment branch uses these two fields.
	 */
	String fragment;
	Bundle launch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_old);

		// Show the Up button in the action bar.
		setupActionBar();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Settings");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button; closing this
			// activity returns the user to the previous screen.
			finish();
			break;
		}
		// Up still falls through to the superclass after finish(), so its return value is reported
		// for every item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(final View v){
		switch(v.getId()){
		case R.id.rlSProfileContainer:
			fm = getSupportFragmentManager();
			break;
		case R.id.rlSettingsPayment:
			// MainMenuActivity receives "payment" under the "fragment" extra key.
			fragment = "payment";
			launch = new Bundle();
			launch.putString("fragment", fragment);
			Intent payment = new Intent(SettingsOld.this, MainMenuActivity.class);
			payment.putExtras(launch);
			startActivity(payment);
			break;
		case R.id.rlSettingsDriver:
			Intent driver = new Intent(Intent.ACTION_VIEW, urlDriver);
			startActivity(driver);
			break;
		case R.id.rlSettingsHelp:
			Intent help = new Intent(Intent.ACTION_VIEW, urlHelp);
			startActivity(help);
			break;
		case R.id.rlSettingsAbout:
			Intent about = new Intent(Intent.ACTION_VIEW, urlAbout);
			startActivity(about);
			break;
		case R.id.rlSettingsHistory:
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			// The message is set on the created dialog rather than the builder, which works the
			// same for a plain message.
			AlertDialog d = build.create();
			d.setMessage("Coming soon!");
			d.show();
			break;
		case R.id.rlSettingsContact:
			Intent contact = new Intent(SettingsOld.this, FeedbackActivity.class);
			startActivity(contact);
			break;
		case R.id.rlSTextContainer:
			LayoutInflater li = LayoutInflater.from(SettingsOld.this);
			View rateView = li.inflate(R.layout.dialog_rate_driver, null);
			thumbUp = (ImageButton)rateView.findViewById(R.id.ibDRDThumbUp);
			thumbDown = (ImageButton)rateView.findViewById(R.id.ibDRDThumbDown);
			// Clearing both flags makes a reopened dialog start with neither thumb selected,
			// matching the freshly inflated buttons.
			rateUp = false;
			rateDown = false;
			
			thumbUp.setOnClickListener(new View.OnClickListener(){
				public void onClick(final View up){
					// Three states. With none selected, tapping up selects up. With down selected,
					// the tap moves the selection to up and resets down's drawable. With up
					// already selected, the tap clears it.
					if(!rateUp && !rateDown){
						thumbUp.setBackgroundResource(R.drawable.thumbs_up_selected);
						rateUp = true;
					}
					else if(rateDown){
						thumbUp.setBackgroundResource(R.drawable.thumbs_up_selected);
						thumbDown.setBackgroundResource(R.drawable.thumbs_down);
						rateUp = true;
						rateDown = false;
					}
					else{
						thumbUp.setBackgroundResource(R.drawable.thumbs_up);
						rateUp = false;
					}
				}
			});
			
			thumbDown.setOnClickListener(new View.OnClickListener(){
				public void onClick(final View down){
					// Mirror of the thumb-up handler: none to down, up to down, down to none.
					if(!rateUp && !rateDown){
						thumbDown.setBackgroundResource(R.drawable.thumbs_down_selected);
						rateDown = true;
					}
					else if(rateUp){
						thumbDown.setBackgroundResource(R.drawable.thumbs_down_selected);
						thumbUp.setBackgroundResource(R.drawable.thumbs_up);
						rateDown = true;
						rateUp = false;
					}
					else{
						thumbDown.setBackgroundResource(R.drawable.thumbs_down);
						rateDown = false;
					}
				}
			});
			
			AlertDialog.Builder rateDialogBuilder = new AlertDialog.Builder(this);
			rateDialogBuilder.setTitle("Rate your driver");
			rateDialogBuilder.setCancelable(true);
			// Submit only dismisses; the flags keep their values until the next open resets them.
			rateDialogBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    		dialog.dismiss();
    		}
    		});
			rateDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	    		// if this button is clicked, just close
	    		// the dialog box and do nothing
	    		dialog.cancel();
			}
			});
			
			AlertDialog rateDialog = rateDialogBuilder.create();
			// Zero spacing lets the inflated rating layout fill the dialog's content area edge to
			// edge.
			rateDialog.setView(rateView, 0, 0, 0, 0);
			rateDialog.show();
			break;
		default:
			break;
		}
	}
}
