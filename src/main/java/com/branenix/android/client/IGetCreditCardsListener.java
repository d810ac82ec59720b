/*
 * Callback delivering fetched credit cards with their account, user and exception.
 */
package com.branenix.android.client;

import java.util.List;

public interface IGetCreditCardsListener
{
	void GetCreditCardsComplete(User user, PaymentAccount account, List<CreditCard> cards, SobrioException exception);
}
