/*
 * Callback delivering a rider's fetched chat as offer, ride and exception.
 */
package com.branenix.android.client;

public interface IGetMessagesAsRiderListener
{
	void GetMessagesAsRiderComplete(RideOffer offer, Ride ride, SobrioException exception);
}
