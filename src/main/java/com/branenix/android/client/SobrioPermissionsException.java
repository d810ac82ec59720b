/*
 * Client exception for an action that was not authorized. It carries the domain object the action
 * targeted, and the one-argument constructor supplies a default message.
 */
package com.branenix.android.client;

/**
 * Exception that indicates that an action was not authorized.
 */
public class SobrioPermissionsException extends SobrioClientException {

	private static final long serialVersionUID = -6710094191617665147L;
	private static final String DEFAULTMESSAGE = "Not authorized for this action.";
	private final SobrioDomainObject m_object;
	
	public SobrioPermissionsException(SobrioDomainObject object){
		this(DEFAULTMESSAGE, object);
	}
	
	public SobrioPermissionsException(String message, SobrioDomainObject object){
		super(message);
		m_object = object;
	}
	
	public SobrioDomainObject GetDomainObject(){
		return m_object;
	}
}
