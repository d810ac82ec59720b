// Stand-in for Google Maps' LocationSource: gives a map the device's location through a listener.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
