// Stand-in for Urban Airship's UAirship: the push service taken off with the application.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {
	private static UAirship s_shared;

	private final Context m_applicationContext;

	private UAirship(Context applicationContext) {
		m_applicationContext = applicationContext;
	}

	public static void takeOff(Application application) {
		s_shared = new UAirship(application.getApplicationContext());
	}

	public static UAirship shared() {
		return s_shared;
	}

	public Context getApplicationContext() {
		return m_applicationContext;
	}
}
