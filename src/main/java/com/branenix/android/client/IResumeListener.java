/*
 * Callback after resuming, with ride, drive session and a client exception.
 */
package com.branenix.android.client;

public interface IResumeListener
{
	void ResumeComplete(Ride ride, DriveSession drive, SobrioClientException exception);
}
