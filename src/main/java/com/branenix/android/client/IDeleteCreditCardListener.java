/*
 * Callback after deleting a credit card, with user, account and exception.
 */
package com.branenix.android.client;

public interface IDeleteCreditCardListener
{
	void DeleteCreditCardComplete(User user, PaymentAccount account, SobrioException exception);
}
