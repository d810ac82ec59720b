// Stand-in for Google Maps' Marker: a marker on a GoogleMap until remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> m_mapMarkers;
	/**
	 * Fixed here, while the library's Marker can be moved and retitled.
	 */
	private final LatLng m_position;
	private final String m_title;

	/** Made by GoogleMap.addMarker, which passes its list of markers. */
	public Marker(List<Marker> mapMarkers, MarkerOptions options) {
		m_mapMarkers = mapMarkers;
		m_position = options.m_position;
		m_title = options.m_title;
		mapMarkers.add(this);
	}

	public LatLng getPosition() {
		return m_position;
	}

	public String getTitle() {
		return m_title;
	}

	public void remove() {
		m_mapMarkers.remove(this);
	}
}
