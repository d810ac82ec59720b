/*
 * Callback after rating a driver, with the rating, ride and exception.
 */
package com.branenix.android.client;

public interface IRateDriverListener
{
	void RateDriverComplete(DriverRating rating, Ride ride, SobrioException exception);
}
