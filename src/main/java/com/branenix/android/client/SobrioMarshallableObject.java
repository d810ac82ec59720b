/*
 * Wraps a JSONObject that is marshalled to and from the server and gives subclasses typed access
 * to its fields. The get methods read required fields and turn a missing or mistyped value into a
 * RuntimeException wrapping a SobrioMarshallingException, while the opt methods return a default
 * instead. The put methods write back into the same JSONObject. Dates are stored as ISO 8601
 * strings that the private ISO8601 helper parses again, and points are stored as two-element [lat,
 * lng] arrays. Fields that refer to other domain objects are resolved through
 * SobrioDatabaseManager, which is given either the bare object id or the nested JSON.
 */
package com.branenix.android.client;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SobrioMarshallableObject {
	
	/**
	 * Backing store for every field accessor. It starts empty and is replaced by the JSON
	 * constructor, while SetInternalData merges into it and never replaces it.
	 */
	private JSONObject m_internalData = new JSONObject();
	
	SobrioMarshallableObject()
	{
	}
	
	/**
	 * Compares identity only, so two wrappers holding equal JSON still count as different.
	 */
	public final boolean IsReferenceEqual(Object other) 
	{
		return other == this;
	}
	/**
	 * Create a domain object with an already existing json object.
	 * @param jsonObject These may be partial objects if only some fields have been populated by the server.
	 */
	SobrioMarshallableObject(JSONObject jsonObject){
		// The given object becomes the backing store itself, so later changes made through either
		// reference are seen by both.
		m_internalData = jsonObject;
	}
	
	/*
	 * Internal data is consistently marshalled to/from the server. the SobrioObjects
	 * wrap this and provide an api for specific fields.
	 */
	protected synchronized JSONObject GetInternalData(){
		return m_internalData;
	}
	
	/**
	 * Merges the keys of rstData into the existing data. Keys in rstData overwrite, and keys
	 * absent from it are kept. JSON null values are stored as JSONObject.NULL, so the key stays
	 * present with a null value. A JSONException on any key aborts with a SobrioSchemaException
	 * carrying rstData, and keys merged before that point stay merged.
	 */
	protected synchronized void SetInternalData(JSONObject rstData) throws SobrioClientException{
		Iterator<String> i = rstData.keys();
		while(i.hasNext()){
			String key = i.next();  
			try {
				if (rstData.isNull(key)){
					m_internalData.put(key, JSONObject.NULL);
				}
				else {
					m_internalData.put(key, rstData.get(key));
				}
			} catch (JSONException e) {
				throw new SobrioSchemaException(rstData, this);
			}	
		}
	}
	
	public abstract boolean HasCompleteData();
	
	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	// Type marshalling code
	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	
	protected final static String pointToJSON(LatLng loc){
		// Writes a "lat,lng" string with six decimals, e.g. "47.606200,-122.332100", in any locale.
		return String.format(Locale.US, "%f,%f", loc.latitude, loc.longitude);
	}
	
	/**
	 * True only when json is non-null and the field holds a non-null value; org.json's isNull also
	 * returns true for absent keys.
	 */
	protected static final boolean hasNonNullField(JSONObject json, String fieldName){
		return (json != null && !json.isNull(fieldName));
	}
	
	/**
	 * Same test one level down: superField must hold a JSON object, not a string id or an array,
	 * and that object's fieldName must be present and non-null.
	 */
	protected static final boolean hasNonNullSubField(JSONObject json, String superField, String fieldName){
		boolean retBool = false;
		if (json != null){
			JSONObject nestedJson = json.optJSONObject(superField);
			retBool = nestedJson != null && !nestedJson.isNull(fieldName);
		}
		return retBool;
	}
	
	protected final boolean hasNonNullField(String fieldName){
		return hasNonNullField(m_internalData, fieldName);
	}
	
	/**
	 * Converts between Date and the fixed-width form yyyy-MM-ddTHH:mm:ss.SSS followed by an offset
	 * with a colon, such as +02:00. Both directions cut at fixed character positions, so
	 * milliseconds must be present.
	 */
	private final static class ISO8601 {
	    
	    /** Transform Date to ISO 8601 string. */
	    public static String fromDate(Date date) {
	    	String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	        // Uses the device's default time zone, so the offset written is the local one.
	        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	        String output =  sdf.format(date);
	        // SimpleDateFormat's Z writes an offset like -0700 starting at index 23. Splitting at
	        // 26 puts the colon after the hour digits, giving -07:00.
	        return output.substring(0, 26) + ":" + output.substring(26);
	    }
	    
	    /** Get current date and time formatted as ISO 8601 string. */
	    public static String now()  {
	    	return fromDate(GregorianCalendar.getInstance().getTime());
	    }

	    /** Transform ISO 8601 string to Date. */
	    public static Date toDate(String iso8601string) 
	            throws ParseException {
	    	String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	    	String input = iso8601string;
	        // A UTC designator Z becomes +00:00, so UTC strings take the same path as strings with
	        // an offset.
	        input = input.replace("Z", "+00:00");
            // drop the colon in the timezone offset
            try{
            	// Removes index 26, the colon of the offset, to match SimpleDateFormat's Z
            	// pattern. An input shorter than 27 characters, such as one without milliseconds,
            	// fails here.
            	input = input.substring(0, 26) + input.substring(27);
            }
	        catch (IndexOutOfBoundsException e) {
	        	// Reported as a ParseException, so callers handle a bad length the same way as bad
	        	// content.
	        	throw new ParseException("Invalid length", 0);
	        }
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	        return sdf.parse(input);
	    } 
	    
	}
	
	/**
	 * Requires the field to hold an ISO 8601 string in the form above. A missing or malformed
	 * value surfaces as a RuntimeException wrapping SobrioMarshallingException.
	 */
	protected final Date getDateField(String fieldName) {
		try {
			return ISO8601.toDate(m_internalData.getString(fieldName));
		}
		catch (ParseException e){
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
		catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
	}
	
	/**
	 * Like the other get methods, a missing field throws an unchecked RuntimeException, so callers
	 * need no throws clause. Use the opt methods when the field may be absent.
	 */
	protected final int getIntField(String fieldName)
	{
		try {
			return m_internalData.getInt(fieldName);
		}
		catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
	}
	
	protected final String getStringField(String fieldName)
	{
		try {
			return m_internalData.getString(fieldName);
		}
		catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this,fieldName, e));
		}
	}
	
	protected final boolean getBoolField(String fieldName) {
		try {
			return m_internalData.getBoolean(fieldName);
		}
		catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this,fieldName, e));
		}
	}
	
	protected final double getDoubleField(String fieldName){
		try {
			return m_internalData.getDouble(fieldName);
		}
		catch (JSONException e){
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
	}
	
	protected final long getLongField(String fieldName){
		try {
			return m_internalData.getLong(fieldName);
		} catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
	}
	
	/**
	 * Unlike the get methods above, these JSON getters return null when the field is missing or
	 * has another type.
	 */
	protected final JSONObject getJSONObjectField(String fieldName)
	{
		return m_internalData.optJSONObject(fieldName);
	}
	
	protected final JSONArray getJSONArrayField(String fieldName)
	{
		return m_internalData.optJSONArray(fieldName);
	}
	protected final  JSONArray getJSONArraySubField(String superField, String fieldName)
	{
		JSONObject nestedObject = m_internalData.optJSONObject(superField);
		// Null if either the parent object or the nested array is absent.
		return nestedObject != null ? nestedObject.optJSONArray(fieldName) : null;
	}
	
	/**
	 * Utility method to construct a domain object field from json. This assumes that the field itself may not be
	 * present in the internal data, so does not throw an exception if it is missing.
	 * @throws SobrioClientException 
	 */
	protected final static <T extends SobrioDomainObject> T getDomainObjectField(String 
			fieldName, Class<T> domainClass, JSONObject internalData, SobrioMarshallableObject domainObject) throws SobrioClientException{
		
		// Stays null when the field is missing or JSON null.
		T t = null;
		if (hasNonNullField(internalData, fieldName)){
			//Sometimes the field is a json object, otherwise it is null or an object id
			//If it is not a json object it should be a string, if it is not either of those , we have a problem
			JSONObject jsonObj = internalData.optJSONObject(fieldName);
			// A field that is not a JSON object is read as a string object id, and only that id is
			// passed to the manager.
			if (jsonObj == null) {
				try{
					//It isn't an object, so it should be an objectId
					String objectId = internalData.getString(fieldName);
					t = SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject(objectId, domainClass);
				}
				catch(JSONException e){
					throw new SobrioMarshallingException(domainObject, "Tried to access a field as a domain field that was not an objectID or a populated object", e);
				}
			}
			else {
				// A nested object is a populated reference: its id is read from it, and the JSON
				// itself is handed to the manager as well.
				String objectId = SobrioDomainObject.getObjectIdFromJSON(jsonObj);
				t = SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject(objectId, domainClass, jsonObj);
			}
		}
		return t;
	}
	
	/**
	 * Load a domain object field, a field which is a pointer to another SobrioDomainObject. May return null if the field
	 * is not set.
	 * @throws SobrioClientException 
	 */
	protected final <T extends SobrioDomainObject> T getDomainObjectField(String fieldName, Class<T> domainClass) throws SobrioClientException{
		// Instance form that resolves against this object's own data and names this object in any
		// exception.
		return getDomainObjectField(fieldName, domainClass, m_internalData, this);
	}
	
	
	protected final String optStringField(String fieldName){
		return optStringField(fieldName,"");
	}
	
	protected final String optStringField(String fieldName, String defaultVal){
		return m_internalData.optString(fieldName, defaultVal);
	}
	
	protected final int optIntField(String fieldName, int defaultVal){
		return m_internalData.optInt(fieldName, defaultVal);
	}
	
	protected final double optDoubleField(String fieldName, double defaultVal){
		return m_internalData.optDouble(fieldName, defaultVal);
	}
	
	protected final boolean optBoolField(String fieldName){
		return optBoolField(fieldName, false);
	}
	protected final boolean optBoolField(String fieldName, boolean defaultVal){
		return m_internalData.optBoolean(fieldName, defaultVal);
	}
	
	/**
	 * A missing field or an unparseable value leaves defaultVal as the result, because every
	 * exception is swallowed.
	 */
	protected final Date optDateField(String fieldName, Date defaultVal){
		Date ret = defaultVal;
		try {
			String data = m_internalData.getString(fieldName);
			ret = ISO8601.toDate(data);
		}
		catch (Exception e){
			
		}
		return ret;
	}
	
	/**
	 * Reads the [lat, lng] array written by putFieldName(String, LatLng). Anything other than a
	 * two-element array gives null, and a non-numeric element is logged and also gives null.
	 */
	protected final LatLng optPointField(String fieldName) {
		LatLng loc = null;
		try {
			JSONArray point = m_internalData.optJSONArray(fieldName);
			if (point != null && point.length() == 2){
				double lat = point.getDouble(0);
				double lng = point.getDouble(1);
				
				loc = new LatLng(lat, lng);
			}
		}
		catch (JSONException e){
			Log.e("Sobrio Marshallable Object", "Could not get point field.", e);
		}
		return loc;
	}
	
	protected final int optIntSubField(String fieldName, String subFieldName){
		// Defaults to 0 when fieldName is not an object or subFieldName is missing.
		return optIntSubField(fieldName, subFieldName, 0);
	}
	
	protected final int optIntSubField(String fieldName, String subFieldName, int defaultVal){
		JSONObject json = m_internalData.optJSONObject(fieldName);
		return json != null ? json.optInt(subFieldName, defaultVal) : defaultVal;
	}
	
	/**
	 * Each putFieldName overload overwrites any existing value under fieldName and rethrows
	 * org.json's JSONException unchecked, mirroring the get methods.
	 */
	protected final void putFieldName(String fieldName, int val){
		try {
			m_internalData.put(fieldName, val);
		} catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
	}
	
	protected final void putFieldName(String fieldName, String val){
		try {
			m_internalData.put(fieldName, val);
		} catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this,fieldName, e));
		}
	}
	
	protected final void putFieldName(String fieldName, boolean val){
		try {
			m_internalData.put(fieldName, val);
		} catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this,fieldName, e));
		}
	}
	
	/**
	 * org.json rejects NaN and infinite doubles, which lands in the catch below.
	 */
	protected final void putFieldName(String fieldName, double val){
		try {
			m_internalData.put(fieldName, val);
		} catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
	}
	
	protected final void putFieldName(String fieldName, long val) {
		try {
			m_internalData.put(fieldName, val);
		} catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
	}
	
	protected final void putFieldName(String fieldName, JSONObject json){
		try {
			m_internalData.put(fieldName, json);
		} catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
	}
	
	protected final void putFieldName(String fieldName, JSONArray json) {
		try {
			m_internalData.put(fieldName, json);
		} catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
	}
	
	protected final void putFieldName(String fieldName, Date date){
		// Stored as a string with a colon in the offset, the form getDateField and optDateField
		// parse back.
		String iso8601 = ISO8601.fromDate(date);
		putFieldName(fieldName, iso8601);
	}
	
	protected final void putFieldName(String fieldName, LatLng loc) {
		try {
			// Stored as a [lat, lng] array, the form optPointField reads.
			m_internalData.put(fieldName, new JSONArray().put(loc.latitude).put(loc.longitude));
		} catch (Exception e) {
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
	}
	
	protected final void putFieldName(String fieldName, Collection<? extends Object> data){
		try{
			JSONArray array = new JSONArray();
		
			// Elements are added unchanged, in the collection's iteration order.
			for (Object t : data){
				array.put(t);
			}
			m_internalData.put(fieldName, array);
		} 
		catch (JSONException e) {
			throw new RuntimeException(new SobrioMarshallingException(this, fieldName, e));
		}
		
	}
	
	protected final void deleteField(String fieldName){
		// Removing an absent key has no effect; afterwards hasNonNullField reports false for that
		// key.
		m_internalData.remove(fieldName);
	}	
}
