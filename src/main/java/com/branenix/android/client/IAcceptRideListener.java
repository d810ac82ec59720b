/*
 * Callback for accepting a ride offer; a null exception means success.
 */
package com.branenix.android.client;

public interface IAcceptRideListener
{
	void AcceptRideComplete(Ride ride, DriveSession drive, SobrioException exception);
}
