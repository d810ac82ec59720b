// Stand-in for Google Play services' LocationClient: hands on to the platform LocationManager
// (GPS and network providers), so a location set on the device reaches the app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager m_locationManager;
	private final ConnectionCallbacks m_callbacks;
	private final Map<LocationListener, android.location.LocationListener> m_listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean m_connected;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		// failedListener is ignored, so no failure is ever reported, while the library's client
		// calls it when connecting fails.
		m_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		m_callbacks = callbacks;
	}

	/** Connects at once and reports onConnected directly. */
	public void connect() {
		m_connected = true;
		m_callbacks.onConnected(null);
	}

	public void disconnect() {
		for (android.location.LocationListener platformListener : m_listeners.values()) {
			m_locationManager.removeUpdates(platformListener);
		}
		m_listeners.clear();
		m_connected = false;
	}

	public boolean isConnected() {
		return m_connected;
	}

	/** connect() finishes at once here, so the client is never still connecting. */
	public boolean isConnecting() {
		return false;
	}

	/** The newer of the providers' last known fixes, or null when neither has one. */
	public Location getLastLocation() {
		Location best = null;
		for (String provider : PROVIDERS) {
			Location loc = m_locationManager.getLastKnownLocation(provider);
			if (loc != null && (best == null || loc.getTime() > best.getTime())) {
				best = loc;
			}
		}
		return best;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		m_listeners.put(listener, platformListener);
		// Priority and fastest interval are ignored here, while the library's fused provider
		// honours both.
		for (String provider : PROVIDERS) {
			m_locationManager.requestLocationUpdates(provider, request.m_interval, 0f, platformListener,
					Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platformListener = m_listeners.remove(listener);
		if (platformListener != null) {
			m_locationManager.removeUpdates(platformListener);
		}
	}
}
