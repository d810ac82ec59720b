package com.branenix.android.client;

/**
 * These mark connectivity errors, not format errors. Recoverable stays false unless the thrower
 * sets it.
 */
@SuppressWarnings("serial")
public class SobrioConnectionException extends SobrioClientException {
	public SobrioConnectionException(String message) {
		super(message);
	}
	
	/**
	 * Should only be used for Connection/Connectivity  Specific exceptions. Logical/Format exceptions like
	 * MalformedUrlException or JSONException should always be SobrioClientExceptions.
	 * 
	 * @param innerException the underlying connection error
	 */
	public SobrioConnectionException(Exception innerException) {
		super(innerException);
	}
	
	public SobrioConnectionException(String message, Exception innerException) {
		super(message, innerException);
	}
}
