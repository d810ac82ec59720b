/*
 * Tests the card setup screen's scan and manual paths. scan() plays the whole card.io chain by
 * hand: it starts the scanner from the setup screen's intent, starts the entry screen from the
 * scanner's intent, and feeds each result back up one level. The scanned test then opens
 * AddCreditCardActivity with the delivered extras and saves the card to the server.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.card.payment.CardIOActivity;
import io.card.payment.DataEntryActivity;

public class PaymentSetupTest extends RideTestBase {
	/**
	 * Kept as a field so scan() can pause and resume the setup activity around the result it
	 * delivers.
	 */
	private ActivityController<PaymentSetupActivity> m_setup;

	/** Taps scan and walks the card.io stand-in: manual entry gets the card (or Back when null); results go back up. */
	private PaymentSetupActivity scan(String number, String expiry, String cvv) {
		m_setup = Robolectric.buildActivity(PaymentSetupActivity.class).setup();
		PaymentSetupActivity setup = m_setup.get();
		setup.findViewById(R.id.rlCardScan).performClick();
		Intent toScanner = nextStarted(setup, CardIOActivity.class);
		ActivityController<CardIOActivity> scanner = Robolectric.buildActivity(CardIOActivity.class, toScanner).setup();
		Intent toEntry = nextStarted(scanner.get(), DataEntryActivity.class);
		DataEntryActivity entry = Robolectric.buildActivity(DataEntryActivity.class, toEntry).setup().get();
		// A null number presses Back on the entry screen, so the chain returns a cancelled result.
		if (number == null) {
			entry.onBackPressed();
		} else {
			((EditText) entry.findViewById(DataEntryActivity.NUMBER_ID)).setText(number);
			((EditText) entry.findViewById(DataEntryActivity.EXPIRY_ID)).setText(expiry);
			((EditText) entry.findViewById(DataEntryActivity.CVV_ID)).setText(cvv);
			entry.findViewById(DataEntryActivity.DONE_ID).performClick();
		}
		// The entry's result goes to the scanner first; the scanner's own result then goes to the
		// setup screen. Each receiver is paused first so the result arrives as it would on a
		// device.
		scanner.pause();
		shadowOf(scanner.get()).receiveResult(toEntry, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
		m_setup.pause();
		shadowOf(setup).receiveResult(toScanner, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
		m_setup.resume();
		settle();
		return setup;
	}

	/** A scanned card opens AddCreditCardActivity with its number, expiry and code, and saves as it comes. */
	@Test
	public void scannedCardOpensAddCardWithExtrasAndSaves() throws Exception {
		signInSam();
		// The number is typed with spaces and the expiry with a two-digit year; the asserts below
		// show both normalised.
		PaymentSetupActivity setup = scan("4242 4242 4242 4242", "12/30", "123");

		Intent add = nextStarted(setup, AddCreditCardActivity.class);
		assertEquals("4242424242424242", add.getStringExtra("cardNum"));
		// The two-digit year is widened to four digits in the expireNum extra.
		assertEquals("12/2030", add.getStringExtra("expireNum"));
		assertEquals("123", add.getStringExtra("cvvNum"));
		start(add, AddCreditCardActivity.class).findViewById(R.id.bAddCardSave).performClick();
		settle();
		JSONObject cards = server.state().getJSONObject("cards");
		// Card keys on the server are not known to the test, so the first key is read.
		assertEquals("4242", cards.getJSONObject(cards.keys().next()).getString("last_four"));
	}

	/** A cancelled scan says so and opens nothing. */
	@Test
	public void cancelledScanSaysSo() {
		PaymentSetupActivity setup = scan(null, null, null);

		assertEquals("Scan was canceled", ShadowToast.getTextOfLatestToast());
		// Null means the cancelled scan started no activity.
		assertEquals(null, shadowOf(setup).getNextStartedActivity());
	}

	/** Manual entry opens AddCreditCardActivity. */
	@Test
	public void manualOpensAddCard() {
		PaymentSetupActivity setup = start(PaymentSetupActivity.class);
		setup.findViewById(R.id.rlCardManual).performClick();
		// Unlike the scan path, the manual row passes no extras at all.
		assertEquals(null, nextStarted(setup, AddCreditCardActivity.class).getExtras());
	}
}
