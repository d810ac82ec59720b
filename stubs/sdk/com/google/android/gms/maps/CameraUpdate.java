// Stand-in for Google Maps' CameraUpdate: the target and zoom a camera move goes to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng m_target;
	final float m_zoom;

	CameraUpdate(LatLng target, float zoom) {
		m_target = target;
		m_zoom = zoom;
	}
}
