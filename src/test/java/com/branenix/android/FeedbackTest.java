/*
 * Sends text from FeedbackActivity in each mode its "feedback" extra selects and checks what
 * reaches the stub server. General feedback is thanked and closes. "group" asks for a university
 * and returns RESULT_OK. "reportDriver" marks the ride's driver as reported and returns to the
 * main menu. Without a signed-in user, the send fails and the screen stays.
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

public class FeedbackTest extends RideTestBase {
	/**
	 * Starts the screen in the given mode, where null means no mode, types the text, sends it from
	 * the menu, and settles.
	 */
	private FeedbackActivity send(String mode, String text) {
		FeedbackActivity feedback = start(new Intent(app, FeedbackActivity.class).putExtra("feedback", mode), FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.etFeedback)).setText(text);
		shadowOf(feedback).clickMenuItem(R.id.action_send_feedback);
		settle();
		return feedback;
	}

	/**
	 * Fails unless exactly one feedback entry exists, then returns it.
	 */
	private JSONObject onlyFeedback() throws Exception {
		JSONObject all = server.state().getJSONObject("feedback");
		assertEquals(1, all.length());
		return all.getJSONObject(all.keys().next());
	}

	/** General feedback is sent, thanked for, and the screen closes. */
	@Test
	public void generalFeedbackIsSentAndThanked() throws Exception {
		signInSam();
		FeedbackActivity feedback = send(null, "Great app");

		assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
		JSONObject sent = onlyFeedback();
		assertEquals("Great app", sent.getString("message"));
		assertEquals("usr-rider-sam", sent.getString("user"));
	}

	/** "group" mode asks for the university and returns RESULT_OK. */
	@Test
	public void groupFeedbackReturnsOk() throws Exception {
		signInSam();
		FeedbackActivity feedback = send("group", "Hill College");

		// Group mode's prompt text must be visible, and the typed university is stored as the
		// feedback message.
		assertTrue(texts(feedback.findViewById(android.R.id.content)).contains("What's the name of your university?"));
		assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
		assertTrue(feedback.isFinishing());
		assertEquals("Hill College", onlyFeedback().getString("message"));
	}

	/** "reportDriver" reports the accepted driver and goes to the main menu. */
	@Test
	public void reportDriverReportsAndGoesToMainMenu() throws Exception {
		signInSam();
		// Sam's published ride is accepted by driver "ds-ana" so that a driver exists to report.
		String rideId = accept(publishRide(), "ds-ana").GetObjectId();
		FeedbackActivity feedback = send("reportDriver", "Drove too fast");

		nextStarted(feedback, MainMenuActivity.class);
		assertTrue(feedback.isFinishing());
		// The report sets statusDriverReported on the ride and stores the text under "reports"
		// rather than under "feedback".
		assertTrue(server.state().getJSONObject("rides").getJSONObject(rideId).getBoolean("statusDriverReported"));
		JSONObject reports = server.state().getJSONObject("reports");
		assertEquals("Drove too fast", reports.getJSONObject(reports.keys().next()).getString("message"));
	}

	/** A send error (nobody signed in: 401) toasts and the screen stays. */
	@Test
	public void sendErrorToastsAndStays() throws Exception {
		// No one is signed in, so the stub refuses the send. The screen shows the error toast,
		// stays open, and stores nothing.
		FeedbackActivity feedback = send(null, "Hello");

		assertEquals("Error submitting feedback.", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		assertEquals(0, server.state().getJSONObject("feedback").length());
	}
}
