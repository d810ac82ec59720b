/*
 * Client exception raised when a field of a SobrioMarshallableObject cannot be read, written or
 * resolved. It keeps a reference to that object so that error reports can describe it.
 */
package com.branenix.android.client;

public class SobrioMarshallingException extends SobrioClientException {

	private static final long serialVersionUID = 3003903337297664078L;
	private static final String DEFAULTMESSAGE = "Error marshalling sobrio object.";

	/**
	 * May be null; AddReportInfo prints "null" in that case.
	 */
	private final SobrioMarshallableObject m_domainObject;
	
	public SobrioMarshallingException(SobrioMarshallableObject object){
		this(object, DEFAULTMESSAGE);
	}
	
	public SobrioMarshallingException(SobrioMarshallableObject object, String message){
		super(message);
		m_domainObject = object;
	}
	
	public SobrioMarshallingException(SobrioMarshallableObject object, Exception innerException){
		this(object, DEFAULTMESSAGE, innerException);
	}
	
	public SobrioMarshallingException(SobrioMarshallableObject object, String message, Exception innerException)
	{
		super(message, innerException);
		m_domainObject = object;
	}
	
	public SobrioMarshallableObject GetDomainTarget(){
		return m_domainObject;
	}
	
	/**
	 * Falls back to the default text when a constructor was given a null message.
	 */
	public String getMessage(){
		String message = super.getMessage();
		return message == null ? DEFAULTMESSAGE : message;
	}
	
	/**
	 * After the superclass's output, adds the object's toString and, only for SobrioDomainObject
	 * targets, its object id.
	 */
	protected void AddReportInfo(StringBuilder builder){
		super.AddReportInfo(builder);
		builder.append("[Sobrio Marshallable Object]: " + (m_domainObject != null ? m_domainObject.toString() : "null") + "\n");
		if (m_domainObject instanceof SobrioDomainObject){
			builder.append("[Domain Object Id]: " + ((SobrioDomainObject)m_domainObject).GetObjectId() + "\n");
		}
	}

}
