// Stand-in for Google Maps' CameraUpdateFactory: makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/** Like the real factory, refuses a null point. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		if (latLng == null) {
			throw new NullPointerException("latLng must not be null");
		}
		return new CameraUpdate(latLng, zoom);
	}
}
