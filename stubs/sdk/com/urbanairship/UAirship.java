// Stand-in for Urban Airship's UAirship: the push service taken off with the application and its push configuration.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {
	private static UAirship s_shared;

	private final Context m_applicationContext;
	private final AirshipConfigOptions m_options;

	private UAirship(Context applicationContext, AirshipConfigOptions options) {
		m_applicationContext = applicationContext;
		m_options = options;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		s_shared = new UAirship(application.getApplicationContext(), options);
	}

	public static UAirship shared() {
		return s_shared;
	}

	public Context getApplicationContext() {
		return m_applicationContext;
	}

	public AirshipConfigOptions getAirshipConfigOptions() {
		return m_options;
	}
}
