/*
 * Callback after logging out, with a success flag and any exception.
 */
package com.branenix.android.client;

public interface ILogoutListener
{
	void LogoutComplete(boolean success, SobrioException exception);
}
