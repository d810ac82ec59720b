// Stand-in for Google Maps' UiSettings: which controls and gestures a map offers.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean m_zoomControls = true;
	private boolean m_myLocationButton = true;
	private boolean m_gestures = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		m_zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		m_myLocationButton = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		// One flag here, while the library sets the scroll, zoom, tilt and rotate gestures each on
		// its own.
		m_gestures = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return m_zoomControls;
	}

	public boolean isMyLocationButtonEnabled() {
		return m_myLocationButton;
	}

	public boolean isAllGesturesEnabled() {
		return m_gestures;
	}
}
