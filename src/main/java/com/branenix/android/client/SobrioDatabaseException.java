/*
 * Exception for an error reported by the database, optionally carrying its ErrorData, whose
 * internal data is added to the diagnostic report after what the base class adds. The no-argument
 * constructor leads to null error data and the default message.
 */
package com.branenix.android.client;

public class SobrioDatabaseException extends SobrioException {
	private static final String DEFAULTMESSAGE = "An error was returned by the SobrioDatabase.";
	private static final long serialVersionUID = -5685054697473271498L;
	private final ErrorData m_errorData;

	public SobrioDatabaseException() {
		this(null);
	}
	
	public SobrioDatabaseException(ErrorData errorData) {
		this(errorData, DEFAULTMESSAGE);
	}
	
	protected SobrioDatabaseException(ErrorData errorData, String message) {
		super(message);
		m_errorData = errorData;
	}
	
	/**
	 * False after the no-argument constructor.
	 */
	public boolean HasErrorData() {
		return m_errorData != null;
	}
	public ErrorData GetErrorData() {
		return m_errorData;
	}
	
	@Override
	protected void AddReportInfo(StringBuilder sb) {
		super.AddReportInfo(sb);
		if (m_errorData != null)
			sb.append("[ErrorData]: " + m_errorData.GetInternalData().toString() + "\n");
	}
}
