/*
 * Single-button AlertDialog telling the user that both addresses must be longer than three
 * characters. OK only closes it, and it keeps no state, so a copy re-created from saved state
 * shows the same text.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shown when a ride request's start or destination address is three characters or shorter.
 */
public class RiderSetupInfoDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Addresses needed")
				.setMessage("Please enter a pickup and a destination address, each longer than three characters.")
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
	}
}
