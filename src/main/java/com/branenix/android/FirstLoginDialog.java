/*
 * Shows a dialog that asks a first-time user for an email and a phone number and checks both
 * before handing them to the hosting activity. onAttach requires the host to implement
 * IFirstLoginDialogListener, which is the only receiver of the result. The OK button and the
 * keyboard's done or unspecified action both run handleFinished. That method formats and strips
 * the phone number, checks both fields, and shakes and toasts each invalid one. Only when both
 * pass does it call OnFinishFirstLoginDialog and dismiss.
 */
package com.branenix.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class FirstLoginDialog extends DialogFragment implements TextView.OnEditorActionListener, View.OnClickListener {
	
	private static final String s_tag = "First Login";
	
	private EditText m_phoneEditText;
	private EditText m_emailEditText;
	private Button m_okButton;
	
	/**
	 * Set in onAttach; a host of the wrong type throws there, so the field is set once the dialog
	 * is attached.
	 */
	private IFirstLoginDialogListener m_listener;
	
	public FirstLoginDialog() {
		// Empty constructor required for DialogFragment
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try
		{
			// On a failed cast the error is logged and rethrown with a clearer message, so the
			// wrong host fails at attach time and not at submit.
			m_listener = (IFirstLoginDialogListener) activity;
		} catch (ClassCastException e) {
			// The hosting Activity didn't implement the IFirstLoginDialogListener interface
			Log.e(s_tag, "CLASS MISMATCH ON FIST LOGIN DIALOG ATTACH.");
			throw new ClassCastException(activity.toString()
					+ " must implement IFirstLoginDialogListener");
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.dialog_firstlogin, container);
    	m_emailEditText = (EditText) view.findViewById(R.id.textboxEmail);
    	m_phoneEditText = (EditText) view.findViewById(R.id.textboxPhone);
    	m_okButton = (Button) view.findViewById(R.id.btnFirstLoginOk);
    	
    	getDialog().setTitle(getString(R.string.title_dialog_firstLogin));
    	
    	// Show soft keyboard automatically
    	getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    	
    	m_emailEditText.setOnEditorActionListener(this);
    	m_phoneEditText.setOnEditorActionListener(this);
    	
    	m_okButton.setOnEditorActionListener(this);
    	m_okButton.setOnClickListener(this);
    	
    	return view;
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnFirstLoginOk)
		{
			handleFinished();
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Return input text back to activity
        if (EditorInfo.IME_ACTION_DONE == actionId || EditorInfo.IME_ACTION_UNSPECIFIED == actionId) {
            handleFinished();
            return true;
        }
        return false;
	}
	
	/**
	 * Example: typing 5551234567 shows as 555-123-4567 after the in-place NANP formatting, and
	 * stripSeparators turns it back into 5551234567, which is the value checked and returned.
	 */
	private void handleFinished() {
    	// Format the phone number field in place
    	PhoneNumberUtils.formatNumber(m_phoneEditText.getText(), PhoneNumberUtils.FORMAT_NANP);
    	
    	// Extract contact info fields
    	String email = m_emailEditText.getText().toString();
    	
    	// Read after formatting, so it holds separators until the next line removes them.
    	String phone = m_phoneEditText.getText().toString();
    	phone = PhoneNumberUtils.stripSeparators(phone);
    	
    	// Check validity of fields
    	boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
    	
    	// An empty field fails this check, just as an empty email fails the pattern.
    	boolean validPhone = PhoneNumberUtils.isGlobalPhoneNumber(phone);
    	
    	// Create shake animators for the form data
	    Animation phoneShakeAnim = AnimationUtils.loadAnimation(getDialog().getContext(), R.anim.shake);
	    // Each field gets its own animation so both can shake at once.
	    Animation emailShakeAnim = AnimationUtils.loadAnimation(getDialog().getContext(), R.anim.shake);
	    
	    // reset the animators for subsequent runs
	    phoneShakeAnim.reset();
	    emailShakeAnim.reset();
    	
    	// The two checks are independent, so with both fields invalid both shake and two toasts
    	// queue.
    	if (!validEmail)
    	{
    		// Clearing first restarts the shake if one is still running from a previous tap.
    		m_emailEditText.clearAnimation();
    		m_emailEditText.startAnimation(emailShakeAnim);
    		
    		Toast.makeText(getDialog().getContext(), getString(R.string.toast_invalidEmail), Toast.LENGTH_SHORT).show();
    	}

    	if (!validPhone)
    	{
    		m_phoneEditText.clearAnimation();
    		m_phoneEditText.startAnimation(phoneShakeAnim);
    		
    		Toast.makeText(getDialog().getContext(), getString(R.string.toast_invalidPhone), Toast.LENGTH_SHORT).show();
    	}		

    	// If either field fails, the dialog stays open for correction.
    	if (validPhone && validEmail)
    	{
    		// Pass data back to activity
        	if (m_listener != null)
        	{
        		m_listener.OnFinishFirstLoginDialog(email, phone);
        	}
        	
	        // Close the dialog and return back to the calling activity
	        dismiss();
    	}
    	
	}
	
	/**
	 * Receives the email as typed and the phone number with separators stripped.
	 */
	public interface IFirstLoginDialogListener {
        void OnFinishFirstLoginDialog(String email, String phoneNumber);
    }
}
