package com.branenix.android.client;

public interface IResumeListener
{
	void Resumecomplete(Ride ride, DriveSession drive, SobrioClientException exception);
}
