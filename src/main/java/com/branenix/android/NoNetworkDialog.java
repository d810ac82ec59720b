/*
 * Builds a two-button AlertDialog. Settings opens the system wireless and network settings screen,
 * and the dismiss button only closes the dialog. It keeps no fields, so a copy re-created from
 * saved state behaves the same as the original.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

/**
 * Tells the user there is no network connection and offers the network settings screen.
 */
public class NoNetworkDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("No network connection")
				.setMessage("This app needs a network connection. Please turn on Wi-Fi or mobile data.")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The dialog closes on this tap as well, so returning from settings lands
						// on the host screen without the dialog.
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				})
				.setNegativeButton(R.string.dialog_dismiss, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
	}
}
