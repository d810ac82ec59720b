/*
 * Shows an alert explaining why Facebook is used, with its title, message and button label taken
 * from string resources; the single button just dismisses it.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class WhyFacebookDialog extends DialogFragment
{
    /**
     * Needed so the framework can re-create the fragment.
     */
    public WhyFacebookDialog()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_whyfb_title).setPositiveButton(getActivity().getString(R.string.dialog_whyfb_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setMessage(getActivity().getString(R.string.dialog_whyfb_text)).create();
    }
}
