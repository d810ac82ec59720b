/*
 * Builds a two-button AlertDialog. Settings opens the system location source settings screen, and
 * the dismiss button only closes the dialog. It keeps no fields, so a copy re-created from saved
 * state behaves the same as the original.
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
 * Tells the user location services are off and offers the location settings screen.
 */
public class NoGPSDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Location services off")
				.setMessage("This app needs GPS and network location. Please turn them on in your location settings.")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// AlertDialog buttons close the dialog after their listener runs, so the
						// user comes back to the host screen, not to this dialog, when leaving
						// settings.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.dialog_dismiss, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
	}
}
