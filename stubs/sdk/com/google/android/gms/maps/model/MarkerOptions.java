// Stand-in for Google Maps' MarkerOptions: position, title and icon of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng m_position;
	String m_title;
	BitmapDescriptor m_icon;

	public MarkerOptions position(LatLng position) {
		m_position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		m_title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		m_icon = icon;
		return this;
	}
}
