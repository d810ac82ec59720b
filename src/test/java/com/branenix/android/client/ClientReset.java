/*
 * Lets tests aim the client at a local port and null the private static current-user and
 * current-ride caches through reflection.
 */
package com.branenix.android.client;

import java.lang.reflect.Field;

/** Test helper: points the client at the API stand-in and clears the client's static caches between tests. */
public final class ClientReset {
	private ClientReset() {
	}

	public static void pointAt(int port) {
		SRARequestBuilder.s_urlAuthority = "http://127.0.0.1:" + port;
	}

	public static void clearCaches() throws Exception {
		clear(User.class, "s_currentUser");
		clear(Ride.class, "s_currentRideCache");
	}

	static void clear(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		// Null target because the fields are static.
		f.set(null, null);
	}
}
