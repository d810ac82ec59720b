/*
 * Asks a yes/no question with the caller's title and message. Yes calls OnYes and No calls OnNo. A
 * cancel is also reported as OnNo. With a null listener, the buttons only close the dialog.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmationDialog extends DialogFragment {
	
	private final String m_title;
	private final String m_message;
	
	private final ConfirmationDialogListener m_listener;
	
	public interface ConfirmationDialogListener {
		void OnYes();
		void OnNo();
	}
	
	public ConfirmationDialog(final String title, final String message, final ConfirmationDialogListener listener) {
		m_title = title;
		m_message = message;
		m_listener = listener;
		// The fragment is made non-cancelable, and onCreateDialog passes the same setting to the
		// builder, so back and outside taps do not close it.
		setCancelable(false);		
	}
	
	/**
	 * For the framework, which re-creates a shown dialog from saved state after a rotation or a
	 * restart. That copy has lost the caller's texts and listener, so it closes itself in onCreate.
	 */
	public ConfirmationDialog() {
		this(null, null, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			dismiss();
		}
	}
	
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
    	
        return new AlertDialog.Builder(getActivity())
            .setTitle(m_title)
            .setMessage(m_message)
            .setCancelable(isCancelable())
            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	if (m_listener != null) {
                		m_listener.OnYes();
                	}
                }
            })
            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	if (m_listener != null) {
                		m_listener.OnNo();
                	}
                }
            })
            .create();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	if (m_listener != null) {
    		m_listener.OnNo();
    	}
    	super.onCancel(dialog);
    }
}
