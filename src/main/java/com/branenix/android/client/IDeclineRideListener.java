/*
 * Callback for declining a ride offer; a null exception means success.
 */
package com.branenix.android.client;

public interface IDeclineRideListener
{
	void DeclineRideComplete(Ride ride, DriveSession drive, SobrioException exception);
}
