// Stand-in for Google Play services' ConnectionResult: the outcome of a connection attempt.
package com.google.android.gms.common;

public final class ConnectionResult {
	/**
	 * Only SUCCESS here, while the library's class also has error codes and resolution methods.
	 */
	public static final int SUCCESS = 0;

	private final int m_errorCode;

	public ConnectionResult(int errorCode) {
		m_errorCode = errorCode;
	}

	public int getErrorCode() {
		return m_errorCode;
	}
}
