/*
 * One-button AlertDialog saying the terms must be accepted first. OK only closes it, leaving the
 * user on the same screen to tick the box. It takes no arguments and keeps no state.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shown when Agree is tapped before the terms checkbox is ticked.
 */
public class ToSDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Terms of Service")
				.setMessage("You must accept the Terms of Service before continuing.")
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
	}
}
