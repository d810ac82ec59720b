/*
 * Asks for confirmation before reporting a driver. Confirming opens FeedbackActivity with the
 * extra "feedback" set to "reportDriver"; Cancel only dismisses the dialog.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DriverReportDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
        	.setTitle("Report Driver?")
            .setMessage("Are you sure you want to report this user? This will also remove your ride.")
            .setPositiveButton(R.string.dialog_report_user, new DialogInterface.OnClickListener() {
                // The button only starts the feedback screen; the dialog closes on its own, as
                // AlertDialog buttons do after a click.
                public void onClick(DialogInterface dialog, int whichButton) {
                	Bundle requestReport = new Bundle();
                	requestReport.putString("feedback", "reportDriver");
                	Intent reportDriver = new Intent(getActivity(), FeedbackActivity.class);
                	reportDriver.putExtras(requestReport);
                	startActivity(reportDriver);
                }
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            })
            .create();
    }
}
