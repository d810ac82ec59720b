/*
 * Shows a dialog that asks for a group password and lets the caller judge it. The listener passed
 * to the constructor returns from GroupPasswordProvidedCallback whether the text is correct.
 * validatePw dismisses on true; on false it shakes the whole layout and shows a toast, leaving the
 * dialog open for another try. The keyboard's Done action and the OK button both validate, and
 * Cancel cancels the dialog without calling the listener.
 */
package com.branenix.android;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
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

public class GroupPasswordPrompt
	extends DialogFragment
	implements TextView.OnEditorActionListener, View.OnClickListener
{
	private static final String s_tag = "GroupAuth";
	
	private EditText m_pwField;
	private Button m_okBtn;
	private Button m_cancelBtn;
	private ViewGroup m_rootLayout;
	private IGroupPasswordPromptListener m_listener;
	
	/**
	 * The listener is set only here.
	 */
	public GroupPasswordPrompt(IGroupPasswordPromptListener listener) {
		m_listener = listener;
	}
	
	/**
	 * For the framework, which re-creates a shown prompt from saved state after a rotation or a
	 * restart. That copy has lost the caller's listener, so it closes itself in onCreate.
	 */
	public GroupPasswordPrompt() {
		this(null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// savedInstanceState is null for a freshly shown prompt, so only copies restored by the
		// framework are dismissed.
		if (savedInstanceState != null) {
			dismiss();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_group_pw_prompt, container); 		
		m_pwField = (EditText) v.findViewById(R.id.textBoxGroupPw);
		m_okBtn = (Button) v.findViewById(R.id.btnGroupPwPromptOk);
		m_cancelBtn = (Button) v.findViewById(R.id.btnGroupPwPromptCancel);
		// The root layout, not the text field, is what shakes on a wrong password.
		m_rootLayout = (ViewGroup) v.findViewById(R.id.layoutGroupPwPromptDialog);
		
		getDialog().setTitle(getString(R.string.title_groupPwPrompt));
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		// Setup UI callbacks
		m_pwField.setOnEditorActionListener(this);
		m_okBtn.setOnClickListener(this);
		m_cancelBtn.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		
		// Unlike the first-login dialog, only IME_ACTION_DONE submits here; Enter sent as a key
		// event is left to the default handling.
		if (EditorInfo.IME_ACTION_DONE == actionId)
		{
			validatePw();
			handled = true;
		}
		
		return handled;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnGroupPwPromptOk)
		{
			validatePw();
		} else if (v.getId() == R.id.btnGroupPwPromptCancel)
		{
			// Cancel only closes the dialog; the listener never hears about it.
			this.getDialog().cancel();
		}
	}
	
	/**
	 * The text goes to the listener exactly as typed, without trimming; the listener alone decides
	 * whether it is correct.
	 */
	private void validatePw() {
		// Check if the provided password is correct
		final boolean result = m_listener.GroupPasswordProvidedCallback(m_pwField.getText().toString());
		
		if (result) {
			Log.d(s_tag, "Group password valid");
			
			// Close the dialog
			this.dismiss();
			
		} else {	    	
			Log.d(s_tag, "Group password invalid.");
			
	    	// Create shake animators for the form data
		    Animation shakeAnim = AnimationUtils.loadAnimation(getDialog().getContext(), R.anim.shake);
		    
		    // reset the animators for subsequent runs
		    shakeAnim.reset();
		    
		    // Clearing first restarts the shake if a previous wrong attempt is still animating.
		    m_rootLayout.clearAnimation();
		    m_rootLayout.startAnimation(shakeAnim);
		    
			// A long toast is used, and the password field keeps its text for editing.
			Toast.makeText(getDialog().getContext(), getString(R.string.toast_invalidPw), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Return true to accept the password and close the prompt, or false to keep it open.
	 */
	public interface IGroupPasswordPromptListener {
		public boolean GroupPasswordProvidedCallback(String pw);
	}
}
