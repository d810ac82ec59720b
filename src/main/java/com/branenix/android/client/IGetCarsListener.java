/*
 * Callback delivering the fetched cars with the user and any exception.
 */
package com.branenix.android.client;

import java.util.List;

public interface IGetCarsListener
{
	void GetCarsComplete(List<Car> cars, User user, SobrioException exception);
}
