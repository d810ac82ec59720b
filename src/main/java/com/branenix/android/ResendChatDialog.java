/*
 * Asks whether to resend a failed chat message. On Resend it calls resendMessage on the host
 * ChatActivity with the message given at construction. The message is held only by this instance.
 * A copy re-created by the framework from saved state therefore dismisses itself in onCreate
 * rather than showing without a message.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.branenix.android.client.RideOffer;

/**
 * Offers to resend a chat message that failed to send. The host must be ChatActivity.
 */
public class ResendChatDialog extends DialogFragment {

	/**
	 * Final and set only by the constructor; it is null in an instance the framework re-created
	 * through the no-argument constructor.
	 */
	private final RideOffer.PendingChatMessage m_message;

	public ResendChatDialog(RideOffer.PendingChatMessage message) {
		m_message = message;
	}

	/**
	 * For the framework, which re-creates a shown dialog from saved state after a rotation or a
	 * restart. That copy has lost its message, so it closes itself in onCreate.
	 */
	public ResendChatDialog() {
		this(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("Message not sent")
				.setMessage("Your message could not be sent. Send it again?")
				.setPositiveButton("Resend", new DialogInterface.OnClickListener() {
					// The cast to ChatActivity throws ClassCastException when the host activity is
					// of any other type.
					public void onClick(DialogInterface dialog, int whichButton) {
						((ChatActivity) getActivity()).resendMessage(m_message);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
	}
}
