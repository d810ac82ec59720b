/*
 * Callback after messaging a driver, with the offer, ride and exception.
 */
package com.branenix.android.client;

public interface ISendMessageToDriverListener
{
	void SendMessageToDriverComplete(RideOffer offer, Ride ride, SobrioException exception);
}
