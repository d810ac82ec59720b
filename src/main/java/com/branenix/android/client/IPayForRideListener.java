/*
 * Callback after paying for a ride, with the ride and exception.
 */
package com.branenix.android.client;

public interface IPayForRideListener
{
	void PayForRideComplete(Ride ride, SobrioException exception);
}
