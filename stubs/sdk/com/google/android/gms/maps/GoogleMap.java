// Stand-in for Google Maps' GoogleMap: no rendering; keeps map type, camera, markers, my-location
// layer and location source. getMarkers() is the stand-in's read-out of the markers on the map.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final UiSettings m_uiSettings = new UiSettings();
	private final List<Marker> m_markers = new ArrayList<Marker>();
	private int m_mapType = MAP_TYPE_NORMAL;
	private CameraPosition m_camera;
	private boolean m_myLocationEnabled;
	private LocationSource m_locationSource;
	private Location m_myLocation;

	GoogleMap() {
	}

	public void setMapType(int type) {
		m_mapType = type;
	}

	public int getMapType() {
		return m_mapType;
	}

	public void moveCamera(CameraUpdate update) {
		m_camera = new CameraPosition(update.m_target, update.m_zoom);
	}

	/** No animation here: the camera is at the target at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		// Null until the first move here, while the library always gives a position.
		return m_camera;
	}

	public Marker addMarker(MarkerOptions options) {
		// The options' icon is not kept here, while the library draws it on the map.
		return new Marker(m_markers, options);
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(m_markers);
	}

	public UiSettings getUiSettings() {
		return m_uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		m_myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return m_myLocationEnabled;
	}

	/** Deactivates the previous source and activates the new one with a listener that moves the my-location dot. */
	public void setLocationSource(LocationSource source) {
		if (m_locationSource != null) {
			m_locationSource.deactivate();
		}
		m_locationSource = source;
		if (source != null) {
			source.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					m_myLocation = location;
				}
			});
		}
	}

	public Location getMyLocation() {
		return m_myLocation;
	}
}
