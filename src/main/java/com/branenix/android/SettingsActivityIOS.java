package com.branenix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.branenix.android.client.ICommitChangeListener;
import com.branenix.android.client.SobrioDomainObject;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

/**
 * Preference-screen settings. Each valid edit is copied into the user at once, and all edits are
 * committed in one call when the activity stops.
 */
public class SettingsActivityIOS extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	boolean m_inLoginStack = false;
	boolean m_settingsChanged = false;
	
	private static final String TAG = "Settings Activity";

	static final int REQUEST_LOGINSTACK = 7777;	
	
	// property name keys
	public static final String KEY_PREF_PROFILE_FIRST_NAME = "pref_profileFirstName";
	public static final String KEY_PREF_PROFILE_LAST_NAME = "pref_profileLastName";
	public static final String KEY_PREF_PROFILE_EMAIL = "pref_profileEmail";
	public static final String KEY_PREF_PROFILE_PHONE = "pref_profilePhone";

	private User m_currentUser;
	private ProgressDialog m_progressDialog;

	// edit text preferences
	private EditTextPreference mFirstNamePreference;
	private EditTextPreference mLastNamePreference;
	private EditTextPreference mEmailPreference;
	private EditTextPreference mPhonePreference;

	/**
	 * The setText calls write the user's values into shared preferences. The change listener is
	 * registered only in onResume, so these writes do not count as edits.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_settings);

		// Create the progress dialog.
		m_progressDialog = new ProgressDialog(SettingsActivityIOS.this);
		m_progressDialog.setIndeterminate(true);
		m_progressDialog.setMessage(getString(R.string.label_loading));
		m_progressDialog.setCancelable(false);

		// references to edit text preferences
		mFirstNamePreference = (EditTextPreference)getPreferenceScreen().findPreference(KEY_PREF_PROFILE_FIRST_NAME);
		mLastNamePreference = (EditTextPreference)getPreferenceScreen().findPreference(KEY_PREF_PROFILE_LAST_NAME);
		mEmailPreference = (EditTextPreference)getPreferenceScreen().findPreference(KEY_PREF_PROFILE_EMAIL);
		mPhonePreference = (EditTextPreference)getPreferenceScreen().findPreference(KEY_PREF_PROFILE_PHONE);

		// Store the current user info
		m_currentUser = User.GetCurrentUser();
		mFirstNamePreference.setText(m_currentUser.GetFirstName());
		mLastNamePreference.setText(m_currentUser.GetLastName());
		mEmailPreference.setText(m_currentUser.GetEmail());
		mPhonePreference.setText(m_currentUser.GetPhone());

		// set the summary for the first name key
		if(mFirstNamePreference.getText() != null){
			mFirstNamePreference.setSummary(mFirstNamePreference.getText());
		}

		// set the summary for the last name key
		if(mLastNamePreference.getText() != null){
			mLastNamePreference.setSummary(mLastNamePreference.getText());
		}

		// set the summary for the email key
		if(mEmailPreference.getText() != null){
			mEmailPreference.setSummary(mEmailPreference.getText());
		}

		// set the summary for the phone key
		if(mPhonePreference.getText() != null){
			mPhonePreference.setSummary(mPhonePreference.getText());
		}
	}

	// Validates and applies profile changes as the user edits the preferences
	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Set for every key change, including the writes that revert rejected input. onStop then
		// commits even if no value stayed changed.
		m_settingsChanged = true;

		if(key.equals(KEY_PREF_PROFILE_FIRST_NAME)){
			// set the summary for the user preference name attribute
			Preference firstnamePreference = findPreference(key);
			String newFirstName = sharedPreferences.getString(key, "");
			// Only an empty name is rejected; a name of spaces passes because only isEmpty is
			// checked.
			if(!newFirstName.isEmpty()) {

				firstnamePreference.setSummary(sharedPreferences.getString(key, ""));
				m_currentUser.SetFirstName(newFirstName);
			}
			else if(!newFirstName.equals(m_currentUser.GetFirstName())){
				/*
				 * If the user does not enter any First Name, pop up an alert dialog
				 * to inform the user. 
				 */
				AlertDialog.Builder builder = new AlertDialog.Builder(this);										
				builder.setTitle(R.string.dialog_invalid_title)
				.setMessage(R.string.dialog_invalid_first_name_text)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
				AlertDialog alert = builder.create();
				alert.show();
				// Restoring the saved value writes it to shared preferences, which calls this
				// listener again with that value; being the user's own, it is not rejected again.
				mFirstNamePreference.setText(m_currentUser.GetFirstName());
			}
		}
		if(key.equals(KEY_PREF_PROFILE_LAST_NAME)){
			// set the summary for the user preference
			// name attribute 

			Preference lastnamePreference = findPreference(key);
			String newLastName = sharedPreferences.getString(key, "");
			if(!newLastName.isEmpty()){

				lastnamePreference.setSummary(sharedPreferences.getString(key, ""));
				m_currentUser.SetLastName(newLastName);
			}else if(!newLastName.equals(m_currentUser.GetLastName())){
				/*
				 * If the user does not enter any Last Name, pop up an alert dialog
				 * to inform the user. 
				 */
				AlertDialog.Builder builder = new AlertDialog.Builder(this);										
				builder.setTitle(R.string.dialog_invalid_title)
				.setMessage(R.string.dialog_invalid_last_name_text)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
				AlertDialog alert = builder.create();
				alert.show();
				mLastNamePreference.setText(m_currentUser.GetLastName());
			}
		}

		if(key.equals(KEY_PREF_PROFILE_EMAIL)){
			// set the summary for the user preference 
			// email attribute 

			Preference emailPreference = findPreference(key);
			String newEmail = sharedPreferences.getString(key, "");
			
			// Empty and malformed addresses both fail the pattern and are reverted to the saved
			// email.
			if (isEmailValid(newEmail)) {
				emailPreference.setSummary(sharedPreferences.getString(key, ""));
				m_currentUser.SetEmail(newEmail);
			} else if(!newEmail.equals(m_currentUser.GetEmail())){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);										
				builder.setTitle(R.string.dialog_invalid_title)
				.setMessage(R.string.dialog_invalid_email_text)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
				AlertDialog alert = builder.create();
				alert.show();
				mEmailPreference.setText(m_currentUser.GetEmail());
			}
		}

		if(key.equals(KEY_PREF_PROFILE_PHONE)){
			// set the summary for the user preference 
			// phone attribute
			Preference phonePreference = findPreference(key);
			String newPhone = sharedPreferences.getString(key, "");
			
			if (isPhoneValid(newPhone)) {
				phonePreference.setSummary(sharedPreferences.getString(key, ""));
				m_currentUser.SetPhone(newPhone);
			} else if(!newPhone.equals(m_currentUser.GetPhone())){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);										
				builder.setTitle(R.string.dialog_invalid_title)
				.setMessage(R.string.dialog_invalid_phone_text)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
				AlertDialog alert = builder.create();
				alert.show();
				mPhonePreference.setText(m_currentUser.GetPhone());
			}
		}
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Edits are handled only while the screen is in the foreground; onPause removes the
		// listener again.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		/* 
		 * Do a check to make sure the user is still valid. If they aren't,
		 * return them to the login stack.
		 */
		checkUserValidity(m_currentUser);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * If the session is no longer authenticated, opens the login screen with session-expired alert
	 * extras. It then finishes this activity so back does not return to it.
	 */
	private void checkUserValidity(User user){
		if(!user.IsAuthenticated()){
			// the user is no longer authenticated, redirect them to
			// the login activity

			Log.i(TAG, "Session expired.");

			Intent gotoLoginStack = new Intent(SettingsActivityIOS.this, FacebookLoginActivity.class);		
			gotoLoginStack.putExtra("ShowAlert", true);
			gotoLoginStack.putExtra("ShowAlertTitle", getString(R.string.alertTitle_sessionExpired));
			gotoLoginStack.putExtra("ShowAlertMessage", getString(R.string.alert_sessionExpired));
			m_inLoginStack = true;
			startActivityForResult(gotoLoginStack, REQUEST_LOGINSTACK);

			finish();

		}
	}

	protected void showLoadingDialog() {
		showLoadingDialog(getString(R.string.label_loading));
	}

	protected void showLoadingDialog(String message) {
		// Dismissing first lets the new message apply to a dialog that may already be showing.
		// Dismissing a hidden dialog has no effect.
		m_progressDialog.dismiss();
		m_progressDialog.setMessage(message);
		m_progressDialog.show();
	}

	protected void dismissLoadingDialog() {
		m_progressDialog.dismiss();
	}
	
	/**
	 * The whole string must match Patterns.EMAIL_ADDRESS; an empty string fails.
	 */
	public boolean isEmailValid(String email) {
	   return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	/**
	 * The whole string must match Patterns.PHONE, e.g. "555-1234" passes and "" fails.
	 */
	public boolean isPhoneValid(String phone) {
		   return Patterns.PHONE.matcher(phone).matches();
	}

	/**
	 * Commits once per stop when any edit was seen. The flag is never cleared, so every later stop
	 * commits again. Only a failure is reported, as a toast.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		/* 
		 * If the settings have changed, commit them.
		 */
		if(m_settingsChanged) {
			m_currentUser.CommitAsync(new ICommitChangeListener() {
				
				public void CommitChangeComplete(SobrioDomainObject sender,
						SobrioException ex) {
					if(ex != null) {
						Toast.makeText(SettingsActivityIOS.this, "Error saving settings, please try again.", Toast.LENGTH_SHORT).show();
					}
					
				}
			});
			
		}
	}

}
