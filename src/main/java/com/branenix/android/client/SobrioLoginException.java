/*
 * Login failure that may carry the Facebook request error behind it; every constructor without a
 * message uses DEFAULTMESSAGE, and the error stays null when only an inner exception is given.
 */
package com.branenix.android.client;

import com.facebook.FacebookRequestError;

public class SobrioLoginException extends SobrioClientException
{
	private static final long serialVersionUID = -1921543395778187575L;

	private static final String DEFAULTMESSAGE = "Error with sobrio login functionality";
	
	private FacebookRequestError m_error;
	
	public SobrioLoginException(FacebookRequestError fbError)
	{
		this(fbError, DEFAULTMESSAGE);
	}
	
	public SobrioLoginException(FacebookRequestError fbError, String message)
	{
		super(message);
		m_error = fbError;
	}
	
	public SobrioLoginException(Exception innerException)
	{
		this(innerException, DEFAULTMESSAGE);
	}
	
	public SobrioLoginException(Exception innerException, String message)
	{
		super(message, innerException);
	}
	
	public SobrioLoginException(FacebookRequestError fbError, Exception innerException)
	{
		this(fbError, innerException, DEFAULTMESSAGE);
	}
	
	public SobrioLoginException(FacebookRequestError fbError, Exception innerException, String message)
	{
		super(message, innerException);
		m_error = fbError;
	}
	
	@Override
	public String getMessage()
	{
		// A null message, as from new SobrioLoginException(fbError, (String) null), still reports
		// the default text.
		String initial = super.getMessage();
		return (initial != null) ? initial : DEFAULTMESSAGE;
	}	
	
	public FacebookRequestError GetFbError()
	{
		return m_error;
	}	
	
	/**
	 * Lets subclasses attach or replace the Facebook error after construction.
	 */
	protected void SetFbError(FacebookRequestError fbError)
	{
		m_error = fbError;
	}
}
