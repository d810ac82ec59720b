/*
 * Checks how server errors reach the user. A Facebook session error and an outdated-version error
 * each show a dialog that leads on to a relogin or the store listing. Another error status shows a
 * dialog and is sent as feedback. A 401 response reopens the login stack, and an unreachable
 * server gives a toast. A small HttpServer and a closed port produce the responses the stub does
 * not give.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.branenix.android.client.ClientReset;
import com.branenix.android.client.Ride;
import com.branenix.apistub.ApiServer;
import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

public class ErrorsTest extends RideTestBase {
	/**
	 * Presses the positive button of the latest alert dialog and settles, which releases whatever
	 * the dialog's acknowledgement starts.
	 */
	private void acknowledge() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Error 2001 re-opens the Facebook login after its dialog; 9001 opens the store listing. */
	@Test
	public void facebookAndOutdatedErrorsLeadOn() throws Exception {
		// Logging in with an empty Facebook id gives the expired-session dialog. Acknowledging it
		// restarts the login stack for a result.
		FacebookLoginActivity login = tapFacebookLogin("", "No", "Id");
		assertTrue(shownTexts().contains("Facebook Error | Your Facebook login session has expired."));
		acknowledge();
		ShadowActivity.IntentForResult relogin = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(FacebookLoginActivity.class.getName(), relogin.intent.getComponent().getClassName());
		assertEquals(SobrioActivity.REQUEST_LOGINSTACK, relogin.requestCode);

		// A loopback server on a free port answers every path with HTTP 400 and status 9001.
		HttpServer outdated = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		outdated.createContext("/", exchange -> {
			byte[] body = "{\"status\":9001,\"error\":\"Outdated\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(400, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		outdated.start();
		try {
			signInSam();
			AddCreditCardActivity add = start(AddCreditCardActivity.class);
			// The client is pointed at the stub only after the card screen starts, so only the
			// save request meets the 9001 reply.
			ClientReset.pointAt(outdated.getAddress().getPort());
			saveCard(add);
			assertTrue(shownTexts().contains("Sobrio Version Outdated"));
			acknowledge();
			// After the dialog, the store listing for the app package is opened and the card
			// screen finishes.
			assertEquals("market://details?id=com.branenix.android", shadowOf(add).getNextStartedActivity().getDataString());
			assertTrue(add.isFinishing());
		} finally {
			outdated.stop(0);
		}
	}

	/** Another status shows a dialog and reports as feedback; 401 opens the login stack; no server toasts. */
	@Test
	public void otherStatusUnauthorizedAndNoServer() throws Exception {
		Ride ride = samRequestsRide();
		RideOfferActivity offers = start(RideOfferActivity.class);
		// Nina is signed in while the offer screen waits on Sam's ride, so fetching it on the push
		// fails with an HTTP exception.
		signIn("fb-nina", "Nina", "Park");
		push(SobrioPushIntentReceiver.MODE_RIDERHASNEWRIDE, SobrioPushIntentReceiver.TYPE_RIDE, ride.GetObjectId());
		assertTrue(shownTexts().contains("Error retrieving ride."));
		acknowledge();
		nextStarted(offers, MainMenuActivity.class);
		JSONObject feedback = server.state().getJSONObject("feedback");
		String report = feedback.getJSONObject(feedback.keys().next()).getString("message");
		// The feedback report must name both the exception type and the call tag.
		assertTrue(report, report.contains("[Type] com.branenix.android.client.SobrioDatabaseHttpException") && report.contains("[Tag] get current ride on baseride"));

		// A fresh stub knows neither the user nor the ride. The same push then gets 401, which
		// opens the login stack with a "Session expired" title and closes the Facebook session.
		server.stop();
		server = ApiServer.start(0);
		ClientReset.pointAt(server.getPort());
		offers = start(RideOfferActivity.class);
		push(SobrioPushIntentReceiver.MODE_RIDERHASNEWRIDE, SobrioPushIntentReceiver.TYPE_RIDE, ride.GetObjectId());
		Intent login = shadowOf(offers).getNextStartedActivityForResult().intent;
		assertEquals(FacebookLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Session expired", login.getStringExtra("ShowAlertTitle"));
		assertFalse(Session.getActiveSession().isOpened());

		// The port is freed before use, so saving a card cannot connect and shows the "Error
		// connecting" toast.
		try (ServerSocket closed = new ServerSocket(0)) {
			ClientReset.pointAt(closed.getLocalPort());
		}
		saveCard(start(AddCreditCardActivity.class));
		assertEquals("Error connecting", ShadowToast.getTextOfLatestToast());
	}
}
