/*
 * Checks the payment details fragment inside MainMenuActivity, opened through the "payment"
 * fragment extra. It verifies that the shown card matches the server's card list, that removing
 * the card changes both the screen and the server, and that the new-card row starts
 * AddCreditCardActivity.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PaymentDetailsTest extends RideTestBase {
	/** The last card is shown, removed on the server and replaced by "No card added"; the new-card row opens AddCreditCardActivity. */
	@Test
	public void showsRemovesCardAndOpensNewCard() throws Exception {
		addCard(signInSam());
		MainMenuActivity main = start(new Intent(app, MainMenuActivity.class).putExtra("fragment", "payment"), MainMenuActivity.class);
		View value = main.findViewById(R.id.tvPaymentDetailsCardValue);
		// The card value view is a single TextView, so texts() returns just its text.
		assertEquals("Valid card ending in 4242", texts(value));
		assertEquals(1, server.findUserByFacebookId("fb-sam").getJSONArray("cards").length());

		main.findViewById(R.id.ivPayDetailsRemoveCard).performClick();
		settle();

		assertEquals("Card removed", ShadowToast.getTextOfLatestToast());
		assertEquals("No card added", texts(value));
		// With no card left, the remove icon is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.ivPayDetailsRemoveCard).getVisibility());
		assertEquals(0, server.findUserByFacebookId("fb-sam").getJSONArray("cards").length());
		main.findViewById(R.id.rlPDNewCard).performClick();
		nextStarted(main, AddCreditCardActivity.class);
	}
}
