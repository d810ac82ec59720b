/*
 * Callback after reporting a driver, with the report, ride and exception.
 */
package com.branenix.android.client;

public interface IReportDriverListener
{
	void ReportDriverComplete(Report report, Ride ride, SobrioException exception);
}
