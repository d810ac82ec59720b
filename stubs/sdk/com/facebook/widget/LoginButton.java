// Stand-in for the Facebook SDK 3's LoginButton: a Button ("Log in" unless the layout gives text)
// whose click opens a session for the signed-in account, makes it the active one and reports OPENED.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText("Log in");
		}
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the session at once, whereas the SDK's button first has the user log in
				// through Facebook.
				Session.openActiveSession();
			}
		});
	}
}
