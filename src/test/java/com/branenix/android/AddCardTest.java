/*
 * Checks the add-card screen both ways. Card details passed as intent extras are shown prefilled,
 * then saved to the signed-in user's account. A form with a field left empty is refused locally,
 * so nothing reaches the stub server.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AddCardTest extends RideTestBase {
	/** The prefilled card is saved to the account and the screen returns RESULT_OK. */
	@Test
	public void prefilledCardIsAddedAndReturnsOk() throws Exception {
		signInSam();
		// expireNum "7/2031" is split on the slash: the month box shows 7, and the saved card has
		// month 7 and year 2031.
		Intent intent = new Intent(app, AddCreditCardActivity.class).putExtra("cardNum", "4111111111111111")
				.putExtra("expireNum", "7/2031").putExtra("cvvNum", "321");
		AddCreditCardActivity add = start(intent, AddCreditCardActivity.class);
		assertEquals("7", ((EditText) add.findViewById(R.id.etAddCardMonth)).getText().toString());

		add.findViewById(R.id.bAddCardSave).performClick();
		settle();

		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());
		JSONObject cards = server.state().getJSONObject("cards");
		// The cards map is keyed by id. It holds only this card here, so its first key is the card
		// just added.
		JSONObject card = cards.getJSONObject(cards.keys().next());
		// From 4111111111111111 only the trailing 1111 is kept as last_four. The owner is Sam's
		// user id.
		assertEquals("1111", card.getString("last_four"));
		assertEquals("7", card.getString("expiration_month"));
		assertEquals("2031", card.getString("expiration_year"));
		assertEquals("usr-rider-sam", card.getString("owner"));
	}

	/** An empty field is told and nothing is sent. */
	@Test
	public void emptyFieldIsToldAndNothingSent() throws Exception {
		signInSam();
		// The CVV box is the one left empty; number, month and year are filled.
		AddCreditCardActivity add = start(AddCreditCardActivity.class);
		((EditText) add.findViewById(R.id.etAddCardNumber)).setText("4242424242424242");
		((EditText) add.findViewById(R.id.etAddCardMonth)).setText("12");
		((EditText) add.findViewById(R.id.etAddCardYear)).setText("2030");

		add.findViewById(R.id.bAddCardSave).performClick();
		settle();

		assertEquals("Please fill in every field.", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// The cards map stays empty, which shows that no request was sent.
		assertEquals(0, server.state().getJSONObject("cards").length());
	}
}
