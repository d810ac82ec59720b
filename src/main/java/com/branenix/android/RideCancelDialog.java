/*
 * Shows a yes/no confirmation before cancelling a ride the rider has already confirmed. Choosing
 * yes calls RideNotNeeded(true) on the hosting activity, opens the main menu and finishes the
 * host. Choosing no only dismisses the dialog. The host must be a SobrioActivity, or the cast in
 * the yes handler fails.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class RideCancelDialog extends DialogFragment{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Cancel Ride Request?")
				.setMessage("You have already confirmed this ride, so this cancellation will appear on your profile")
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						((SobrioActivity) getActivity()).RideNotNeeded(true);
		    			Intent main = new Intent(getActivity(), MainMenuActivity.class);
		    			startActivity(main);
		    			// Finishing the host removes the ride screen, so Back from the main menu
		    			// does not return to it.
		    			getActivity().finish();  
					}
		     	}
				)
		     	.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
		     		public void onClick(DialogInterface dialog, int whichButton){
		     			dialog.dismiss();
		     		}
		     	}
		     	).create();
	}
}
