// Stand-in for the Facebook SDK 3's Response: the outcome of a Graph request.
package com.facebook;

/**
 * Unlike the SDK's Response, this stub holds only the error and no graph object or connection.
 */
public class Response {
	private final FacebookRequestError m_error;

	Response(FacebookRequestError error) {
		m_error = error;
	}

	public final FacebookRequestError getError() {
		return m_error;
	}
}
