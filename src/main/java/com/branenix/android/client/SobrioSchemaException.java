/*
 * Marshalling exception raised when JSON data cannot be applied to an object, as SetInternalData
 * does when a put fails. It keeps the offending JSON. It appends that JSON's text, or "none" when
 * there is none, to the error report after the object details added by the parent class.
 */
package com.branenix.android.client;

import org.json.JSONObject;

public class SobrioSchemaException extends SobrioMarshallingException{

	private final static String DEFAULTMESSAGE = "Error setting data on an object. The json data is not valid for the expected schema of the object."; 
	private final static long serialVersionUID = 957741102814858421L;
	private final JSONObject m_data;
	
	public SobrioSchemaException(JSONObject data, SobrioMarshallableObject object) {
		this(data, object, DEFAULTMESSAGE);
		
	}

	public SobrioSchemaException(JSONObject data, SobrioMarshallableObject object,
			String message) {
		super(object, message);
		m_data = data;
	}
	
	public JSONObject GetData(){
		return m_data;
	}
	
	protected void AddReportInfo(StringBuilder builder){
		super.AddReportInfo(builder);
		builder.append("[JSON]: " + (m_data != null ? m_data.toString() : "none")  + "\n");
	}

}
