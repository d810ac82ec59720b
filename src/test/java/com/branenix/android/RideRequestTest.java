/*
 * Drives the rider setup fragment inside the main menu: the start address filled by geocoding, the
 * passenger and time steppers, and the create button. Without a saved card, create asks for one
 * with REQUEST_CARD. The test saves a card on the add-card screen and feeds its OK result back
 * through pause, receiveResult and resume, after which the ride is published and the offers screen
 * opens. The second test covers rejected input, where no ride reaches the server.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branenix.android.client.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.time.Instant;

public class RideRequestTest extends RideTestBase {
	private static View riderScreen(MainMenuActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag("riderFragment").getView();
	}

	/** Passengers, time, geocoded start; no card -> add card -> create resumes, the ride is published, offers open. */
	@Test
	public void riderAddsCardAndPublishesRide() throws Exception {
		User sam = signInSam();
		// Built with a controller rather than start() so the test can pause and resume the
		// activity around delivering the card result.
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		settle();
		MainMenuActivity main = controller.get();
		View rider = riderScreen(main);
		assertEquals("1 College St, Northfield, 55057", ((EditText) rider.findViewById(R.id.etRiderSetupPointA)).getText().toString());
		rider.findViewById(R.id.llRiderSetupPassengersInc).performClick();
		rider.findViewById(R.id.ibRiderSetupWhenInc).performClick();
		rider.findViewById(R.id.ibRiderSetupWhenInc).performClick();
		assertEquals("2", ((TextView) rider.findViewById(R.id.tvRiderSetupPassengersText)).getText().toString());
		assertEquals("30 mins", ((TextView) rider.findViewById(R.id.tvRiderSetupWhenText)).getText().toString());
		((EditText) rider.findViewById(R.id.etRiderSetupPointB)).setText("Lakeside Hall");
		rider.findViewById(R.id.llRiderSetupRiderCreate).performClick();
		settle();

		// With no card saved, create starts the add-card screen for a result instead of
		// publishing.
		ShadowActivity.IntentForResult cardRequest = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SobrioActivity.REQUEST_CARD, cardRequest.requestCode);
		AddCreditCardActivity addCard = start(cardRequest.intent, AddCreditCardActivity.class);
		saveCard(addCard);
		assertEquals(Activity.RESULT_OK, shadowOf(addCard).getResultCode());
		// The result is delivered while the activity is paused, and create goes on only after
		// resume; the ride is published at that point.
		controller.pause();
		shadowOf(main).receiveResult(cardRequest.intent, Activity.RESULT_OK, null);
		controller.resume();
		settle();

		nextStarted(main, RideOfferActivity.class);
		JSONObject ride = server.latestRide(sam.GetObjectId());
		assertEquals("grp-northfield", ride.getString("group"));
		assertEquals(2, ride.getInt("passengers"));
		assertEquals("1 College St, Northfield, 55057", ride.getString("from"));
		assertEquals("Lakeside Hall", ride.getString("to"));
		// The start time should be 30 minutes ahead; the range 28 to 30 allows for toMinutes
		// truncating and for time passing during the test.
		long minutes = Duration.between(Instant.now(), Instant.parse(ride.getString("startTime"))).toMinutes();
		assertTrue(minutes >= 28 && minutes <= 30);
		// Both drive sessions on the server offered on the new ride.
		assertEquals(2, ride.getJSONArray("offers").length());
	}

	/** Bad input: short addresses show the info dialog; a user without a group is told to choose one. */
	@Test
	public void shortAddressesAndMissingGroupPublishNothing() throws Exception {
		// This user has a card but no group, so once the address is long enough only the group
		// check stops the submission.
		User nina = signIn("fb-nina", "Nina", "Park");
		addCard(nina);
		MainMenuActivity main = start(MainMenuActivity.class);
		View rider = riderScreen(main);
		((EditText) rider.findViewById(R.id.etRiderSetupPointB)).setText("Lib");
		rider.findViewById(R.id.llRiderSetupRiderCreate).performClick();
		settle();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("info"));

		((EditText) rider.findViewById(R.id.etRiderSetupPointB)).setText("Lakeside Hall");
		rider.findViewById(R.id.llRiderSetupRiderCreate).performClick();
		settle();
		// shownTexts reads every dialog shown so far, so this passes whichever dialog carries the
		// message.
		assertTrue(shownTexts().contains("Please select a group before submitting your ride"));
		assertNull(server.latestRide(nina.GetObjectId()));
	}
}
