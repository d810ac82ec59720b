/*
 * Callback after cancelling a ride; it carries only a possible exception.
 */
package com.branenix.android.client;

public interface IRideCancelListener
{
	void RideCancelComplete(SobrioException exception);
}
