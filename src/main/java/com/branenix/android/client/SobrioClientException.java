package com.branenix.android.client;

/**
 * The base class for all exceptions thrown by the SobrioClient. Contains a
 * special field <code>Recoverable</code> which indicates to the caller whether
 * it may make sense to retry the same operation against the same data.
 */
public class SobrioClientException extends SobrioException {
	private static final long serialVersionUID = 8423995082595546062L;
	/**
	 * False unless the thrower opts in through setRecoverable.
	 */
	private boolean m_recoverable = false;
	
	public SobrioClientException(Exception innerException) {
		super(innerException);
	}
	
	public SobrioClientException(String message) {
		super(message);
	} 
	
	public SobrioClientException(String message, Exception innerException) {
		super(message, innerException);
	}
	
	public boolean GetRecoverable() {
		return m_recoverable;
	}
	
	// Used for retry.
	protected SobrioClientException setRecoverable(boolean recoverable) {
		m_recoverable = recoverable;
		
		return this;
	}
}
