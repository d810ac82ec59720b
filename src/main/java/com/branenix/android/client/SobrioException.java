/*
 * Base checked exception for client errors that can render itself as a plain-text report:
 * FormatForReport writes the header lines from AddReportInfo, which subclasses may extend, then a
 * final tag line set by SetTag.
 */
package com.branenix.android.client;

import java.util.Calendar;

public abstract class SobrioException extends Exception
{
	private static final long serialVersionUID = -850774505240017288L;

	private String m_tag = "";
	
	public SobrioException(String message)
	{
		super(message);
	}
	
	public SobrioException(Exception innerException)
	{
		super(innerException);
	}
	
	public SobrioException(String message, Exception innerException)
	{
		super(message, innerException);
	}
	
	/**
	 * Returns this so a tag can be attached inline where the exception is thrown.
	 */
	public SobrioException SetTag(String tag)
	{
		m_tag = tag;
		return this;
	}
	
	public final String FormatForReport()
	{
		StringBuilder builder = new StringBuilder();
		AddReportInfo(builder);
		// An untagged exception still gets the line, as "[Tag] " with nothing after it.
		builder.append("[Tag] " + m_tag + "\n");
		return builder.toString();
	}
	
	protected void AddReportInfo(StringBuilder builder)
	{
		builder.append("[--][Sobrio Android Error Report][--]\n");
		builder.append("[Date] " + Calendar.getInstance().getTime().toString() + "\n");
		builder.append("[Type] " + this.getClass().getName() + "\n");
		builder.append("[Message]: " + this.getMessage() + "\n");
	}
}
