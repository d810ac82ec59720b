/*
 * Covers PaymentConfirmationActivity from the rider's side. payment() prepares an accepted ride,
 * marks the driver arrived on the server, and refreshes the ride so the client sees the arrival
 * before the screen opens. Tests then change the tip, pay, and check the amounts both on screen
 * and in the server's ride record. Other tests show a payment refused by the server, a screen
 * whose ride could not load, and the price formatter's rule.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.branenix.android.client.ClientReset;
import com.branenix.android.client.Ride;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class PaymentTest extends RideTestBase {
	private Ride m_ride;

	/** Sam's ride for 2 with Ana (500c each) after she arrived, on the payment screen. */
	private PaymentConfirmationActivity payment() throws Exception {
		m_ride = samRideAccepted("ds-ana");
		server.driver("ds-ana", "arrive", null);
		// Without this refresh the client would still hold the ride from before the arrival.
		m_ride.RefreshAsync(null);
		settle();
		return start(PaymentConfirmationActivity.class);
	}

	/**
	 * Returns the tip, fee and total texts joined by spaces; with no tip the tip text is "Add
	 * tip".
	 */
	private static String charges(PaymentConfirmationActivity pay) {
		return ((TextView) pay.findViewById(R.id.tvPayTipAdd)).getText() + " " + ((TextView) pay.findViewById(R.id.tvPayFeeNum)).getText()
				+ " " + ((TextView) pay.findViewById(R.id.tvPayTotalNum)).getText();
	}

	private void addTip(PaymentConfirmationActivity pay, String dollars) {
		pay.findViewById(R.id.tvPayTipAdd).performClick();
		settle();
		((EditText) dialog(pay, "addTip").findViewById(R.id.etAddTip)).setText(dollars);
		confirm(pay, "addTip");
	}

	/** Fare x passengers + tip + compounded group fees = total; pay with the card, rate the driver, back to the menu. */
	@Test
	public void riderTipsPaysAndRatesDriver() throws Exception {
		PaymentConfirmationActivity pay = payment();
		assertEquals("Ana Moreno", ((TextView) pay.findViewById(R.id.tvPayConfValueTo)).getText().toString());
		assertEquals("$5.00", ((TextView) pay.findViewById(R.id.tvPayDonateNum)).getText().toString());
		assertEquals("ending in 4242", ((TextView) pay.findViewById(R.id.tvPayCardNum)).getText().toString());
		// Without a tip: 1000 cents fare for two plus a 193 fee makes 1193 cents, shown as $11.93.
		assertEquals("Add tip $1.93 $11.93", charges(pay));
		addTip(pay, "2.50");
		// A 2.50 tip raises the fee to $2.26, and 1000 + 250 + 226 = 1476 cents.
		assertEquals("$2.50 $2.26 $14.76", charges(pay));
		pay.findViewById(R.id.ibPayTipRemove).performClick();
		assertEquals("Add tip $1.93 $11.93", charges(pay));
		addTip(pay, "1");

		pay.findViewById(R.id.bPayConfirm).performClick();
		settle();
		JSONObject paid = server.latestRide(m_ride.GetRider().GetObjectId());
		assertTrue(paid.getBoolean("statusComplete"));
		assertEquals(100, paid.getJSONObject("transaction").getInt("tip"));
		// With a 1-dollar tip, 1000 + 100 + 206 fee = 1306 cents, the amount the server charged
		// and the total shown.
		assertEquals(1306, paid.getJSONObject("transaction").getInt("amount"));
		assertTrue(charges(pay).endsWith("$13.06"));

		Dialog rating = dialog(pay, "ratingDriver");
		rating.findViewById(R.id.ibDRDThumbUp).performClick();
		((TextView) rating.findViewById(R.id.tvMessage)).setText("Great ride");
		confirm(pay, "ratingDriver");
		Intent menu = nextStarted(pay, MainMenuActivity.class);
		assertTrue(menu.getBooleanExtra("RefreshUser", false));
		assertFalse(menu.getBooleanExtra("RefreshOnStart", true));
		assertEquals("Thanks for using Sobrio!", ShadowToast.getTextOfLatestToast());
		JSONObject ana = server.state().getJSONObject("users").getJSONObject("usr-drv-ana");
		// The thumbs-up adds one to the driver's positive count in the server's history.
		assertEquals(10, ana.getJSONObject("history").getInt("driverPositive"));
		assertTrue(server.latestRide(m_ride.GetRider().GetObjectId()).getBoolean("ratedByRider"));
	}

	/** A failed payment shows the server's message and keeps the screen. */
	@Test
	public void payErrorShowsDialogAndStays() throws Exception {
		PaymentConfirmationActivity pay = payment();
		// The driver cancels on the server after the screen has loaded, so the payment is refused.
		server.driver("ds-ana", "cancel", null);
		pay.findViewById(R.id.bPayConfirm).performClick();
		settle();
		assertTrue(shownTexts().contains("Oops! | No current ride"));
		assertFalse(pay.isFinishing());
		assertFalse(server.latestRide(m_ride.GetRider().GetObjectId()).getBoolean("statusComplete"));
	}

	/** When the ride can't be fetched the error shows; a tip waits for the ride and Confirm pays nothing. */
	@Test
	public void rideFetchErrorShowsAndPaysNothing() throws Exception {
		addCard(signInSam());
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so
		// every later client call fails to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			ClientReset.pointAt(closed.getLocalPort());
		}
		PaymentConfirmationActivity pay = start(PaymentConfirmationActivity.class);
		assertEquals("Error connecting", ShadowToast.getTextOfLatestToast());
		addTip(pay, "1");
		// With no ride loaded, the fee and total stay empty and only the tip shows.
		assertEquals("$1.00  ", charges(pay));
		pay.findViewById(R.id.bPayConfirm).performClick();
		settle();
		assertEquals("Your ride could not be loaded.", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
	}

	/** Rule: cents are shown as dollars with two-digit cents, for int and long amounts. */
	@Test
	public void formatPriceAsString() {
		assertEquals("$0.05", SobrioActivity.FormatPriceAsString(5));
		assertEquals("$12.34", SobrioActivity.FormatPriceAsString(1234));
		assertEquals("$0.00", SobrioActivity.FormatPriceAsString(0));
		// This value is larger than Integer.MAX_VALUE, so the long overload is exercised.
		assertEquals("$30000000.07", SobrioActivity.FormatPriceAsString(3000000007L));
	}
}
