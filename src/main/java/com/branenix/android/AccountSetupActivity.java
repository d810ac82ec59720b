/*
 * Runs the first sign-up step. onCreate shows FirstLoginDialog once, and the dialog calls back
 * into OnFinishFirstLoginDialog, which stores the email and phone on the current User, starts
 * AgreementActivity and finishes. Because the result is forwarded, whoever started this activity
 * gets AgreementActivity's result rather than one from here. Backing out here instead returns
 * RESULT_BACK.
 */
package com.branenix.android;

import android.content.Intent;
import android.os.Bundle;

import com.branenix.android.client.User;
import com.branenix.android.utils.UniqueIds;

/**
 * New-user setup: takes email and phone through FirstLoginDialog, then hands over to
 * AgreementActivity. The result is forwarded to whoever started the login stack.
 */
public class AccountSetupActivity extends SobrioActivity implements FirstLoginDialog.IFirstLoginDialogListener {

	private static final String TAG = "Sobrio Account Setup Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setup);

		setupActionBar();

		// A non-null saved state means the activity is being re-created, and the fragment manager
		// restores the dialog that was showing; showing a new one would stack a second copy.
		if (savedInstanceState == null) {
			FirstLoginDialog dialog = new FirstLoginDialog();
			dialog.show(fm, "firstLogin");
		}
	}

	@Override
	public void OnFinishFirstLoginDialog(String email, String phoneNumber) {
		User currentUser = User.GetCurrentUser();
		currentUser.SetEmail(email);
		currentUser.SetPhone(phoneNumber);

		Intent agreement = new Intent(this, AgreementActivity.class);
		// FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to AgreementActivity,
		// so the finish() below leaves the caller waiting on AgreementActivity's result.
		agreement.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(agreement);
		finish();
	}

	@Override
	public void onBackPressed() {
		// RESULT_BACK tells the caller the user backed out of the login stack.
		setResult(UniqueIds.RESULT_BACK);
		super.onBackPressed();
	}

	@Override
	String getTag() {
		return TAG;
	}

	private void setupActionBar() {
		actionBar.setTitle("Account Setup");
	}
}
