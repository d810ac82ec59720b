/*
 * Callback for adding a credit card; a null exception means success.
 */
package com.branenix.android.client;

public interface IAddCreditCardListener
{
	void AddCreditCardComplete(User user, PaymentAccount account, SobrioException exception);
}
