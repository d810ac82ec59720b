/*
 * Callback ending a login; it carries only the exception, if any.
 */
package com.branenix.android.client;

public interface ISobrioLoginCallback
{
	void SobrioLoginComplete(SobrioException exception);
}
