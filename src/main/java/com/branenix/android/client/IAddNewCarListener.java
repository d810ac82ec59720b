/*
 * Callback for adding a car; a null exception means success.
 */
package com.branenix.android.client;

public interface IAddNewCarListener
{
	void AddNewCarComplete(Car car, User user, SobrioException exception);
}
