/*
 * Builds an alert dialog with a title, a message and one OK button from string resources. Pressing
 * OK finishes the hosting activity, not only the dialog, so the user leaves that screen.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * 'Group request' dialog.
 * 
 */
public class RequestGroupDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_request_group_title)
				.setMessage(R.string.dialog_request_group_text)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								getActivity().finish();
							}
						}).create();
	}
}
