/*
 * Database exception for authorization failures, created either empty or from an ErrorData that
 * the parent class handles.
 */
package com.branenix.android.client;

public class SobrioUnauthorizedException extends SobrioDatabaseException {

	private static final String DEFAULTMESSAGE = "There was an authorization problem with the SobrioDatabase.";
	private static final long serialVersionUID = -8152945674994119258L;

	public SobrioUnauthorizedException() {
		super();
	}
	
	public SobrioUnauthorizedException(ErrorData errorData){
		super(errorData);
	}
}
