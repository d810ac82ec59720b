// Stand-in for the Facebook SDK 3's UiLifecycleHelper: from onCreate to onDestroy it forwards every
// session state change to the activity's callback. The stand-in has no login screen of its own or
// stored token, so the other lifecycle calls have nothing to do.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback m_callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		m_callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.addCallback(m_callback);
	}

	public void onResume() {
	}

	/**
	 * Empty here, while the SDK's helper passes the result on to the active session's
	 * onActivityResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
	}

	public void onDestroy() {
		Session.removeCallback(m_callback);
	}
}
