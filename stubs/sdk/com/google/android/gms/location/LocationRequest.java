// Stand-in for Google Play services' LocationRequest: the priority and intervals of requested updates.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/**
	 * All three start at 0 here, unlike the library's create() defaults of balanced power and a
	 * one-hour interval.
	 */
	int m_priority;
	long m_interval;
	long m_fastestInterval;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		m_priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		m_interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		m_fastestInterval = millis;
		return this;
	}
}
