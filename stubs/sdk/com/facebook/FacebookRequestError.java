// Stand-in for the Facebook SDK 3's FacebookRequestError: why a Graph request failed.
package com.facebook;

/**
 * This stub carries only a message, unlike the SDK's class, which also reports an error code, a
 * category and an exception.
 */
public final class FacebookRequestError {
	private final String m_errorMessage;

	FacebookRequestError(String errorMessage) {
		m_errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return m_errorMessage;
	}
}
