// Stand-in for the Facebook SDK 3's SessionState: the states a Session goes through.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has OPENING, OPENED_TOKEN_UPDATED and CLOSED_LOGIN_FAILED, among other states.
	 */
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
