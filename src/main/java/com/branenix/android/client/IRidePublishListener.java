/*
 * Callback after publishing a ride, with the ride and any exception.
 */
package com.branenix.android.client;

public interface IRidePublishListener
{
	void RidePublishComplete(Ride ride, SobrioException exception);
}
