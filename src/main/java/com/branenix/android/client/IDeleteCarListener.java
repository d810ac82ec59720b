/*
 * Callback after deleting a car, with the user and any exception.
 */
package com.branenix.android.client;

public interface IDeleteCarListener
{
	void DeleteCarComplete(User user, SobrioException exception);
}
