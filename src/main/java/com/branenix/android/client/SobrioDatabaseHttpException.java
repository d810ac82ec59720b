/*
 * Database error raised from an HTTP exchange: it keeps the request and response alongside a
 * message and adds both to the diagnostic report, printing "null" for a missing one. Error data is
 * always null here, so HasErrorData returns false.
 */
package com.branenix.android.client;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class SobrioDatabaseHttpException extends SobrioDatabaseException {
	private static final String DEFAULTMESSAGE = "HTTP error communicating with the Sobrio Database";
	private static final long serialVersionUID = -3411684547455709767L;
	private final HttpRequest m_request;
	private final HttpResponse m_response;
	
	public SobrioDatabaseHttpException(String errString, HttpRequest request, 
			HttpResponse response) {
		// E.g. errString "timeout" gives the default message followed by ": timeout", while null
		// or "" gives just the default message.
		this(errString, request, response, DEFAULTMESSAGE);
	}
	
	public SobrioDatabaseHttpException(String errString, HttpRequest request, 
			HttpResponse response, String message) {
		// The error data is null; a non-empty error string follows the message.
		super(null, errString == null || errString.isEmpty() ? message : message + ": " + errString);
		m_request = request;
		m_response = response;
	}
	
	public HttpRequest GetRequest() {
		return m_request;
	}
	
	public HttpResponse GetResponse() {
		return m_response;
	}
	
	@Override
	protected void AddReportInfo(StringBuilder sb) {
		super.AddReportInfo(sb);
		sb.append("[Request]: " + (m_request != null ? m_request.toString() : "null") + "\n");
		sb.append("[Response]: " + (m_response != null ? m_response.toString() : "null") + "\n");
	}
}
