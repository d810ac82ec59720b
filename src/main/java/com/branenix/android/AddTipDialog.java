/*
 * Shows an input field in an AlertDialog. On OK it turns the typed dollar amount into whole cents
 * and passes them to the listener given at construction. The listener is final and held only by
 * this fragment instance, so onCreate dismisses any copy the framework re-creates from saved
 * state. With empty text or a null listener, OK just closes the dialog without a callback.
 */
package com.branenix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.math.BigDecimal;

/**
 * Asks for a tip in dollars and hands it to the listener in cents. With a null listener it just
 * closes.
 */
public class AddTipDialog extends DialogFragment {

	private final AddTipDialogListener m_listener;
	/**
	 * Set in onCreateDialog and read by the OK handler, which can only run after the dialog has
	 * been built.
	 */
	private EditText m_tipField;

	public interface AddTipDialogListener {
		void UseTip(int cents);
	}

	public AddTipDialog(AddTipDialogListener listener) {
		m_listener = listener;
	}

	/**
	 * For the framework, which re-creates a shown dialog from saved state after a rotation or a
	 * restart. That copy has lost the caller's listener, so it closes itself in onCreate.
	 */
	public AddTipDialog() {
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
		// The layout is inflated with no parent because setView on the builder attaches it to the
		// dialog.
		View tipView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_tip, null);
		m_tipField = (EditText) tipView.findViewById(R.id.etAddTip);

		return new AlertDialog.Builder(getActivity())
				.setTitle("Add a tip")
				.setView(tipView)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String tip = m_tipField.getText().toString();
						if (m_listener != null && tip.length() > 0) {
							// BigDecimal parses the text exactly, and intValue after
							// movePointRight(2) drops anything past the cents, so "2.999" becomes
							// 299.9 and then 299.
							try {
								// "2.50" and "2.5" both give 250 cents.
								m_listener.UseTip(new BigDecimal(tip).movePointRight(2).intValue());
							} catch (NumberFormatException e) {
								// A lone "." is no amount; the dialog just closes.
							}
						}
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
	}
}
