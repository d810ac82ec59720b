/*
 * Callback delivering the current ride together with any exception.
 */
package com.branenix.android.client;

public interface IGetCurrentRideListener
{
	void GetCurrentRideComplete(Ride ride, SobrioException exception);
}
