// Stand-in for Urban Airship's AirshipConfigOptions: the push configuration (development unless inProduction).
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public boolean inProduction;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		// Reads nothing here, while the library loads airshipconfig.properties.
		return new AirshipConfigOptions();
	}
}
