/*
 * Tells the user that no groups were found and offers either to dismiss or to request a group. The
 * request button opens the feedback screen with a "feedback" extra of "group", started for a
 * result from the hosting activity.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class NoGroupsDialog extends DialogFragment {

	/**
	 * Request code passed with the feedback screen so the hosting activity can recognise its
	 * result.
	 */
	private static final int REQUEST_GROUP = 20;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_no_groups_title)
				.setMessage(R.string.dialog_no_groups_text)

				.setPositiveButton(R.string.dialog_request_group,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
				                Bundle submitRequest = new Bundle();
				                submitRequest.putString("feedback", "group");
				                
				                Intent requestGroup = new Intent(getActivity(),FeedbackActivity.class);
				                requestGroup.putExtras(submitRequest);

				                // Started from the activity rather than this fragment, so the
				                // result arrives in the activity's onActivityResult.
				                getActivity().startActivityForResult(requestGroup, REQUEST_GROUP);

							}
						})
						
				.setNegativeButton(R.string.dialog_dismiss,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

							}
						}).create();
	}
}
