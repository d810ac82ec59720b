/*
 * Callback after refreshing an object, with the object and any exception.
 */
package com.branenix.android.client;

public interface IRefreshObjectListener
{
	void RefreshComplete(SobrioDomainObject object, SobrioException exception);
}
