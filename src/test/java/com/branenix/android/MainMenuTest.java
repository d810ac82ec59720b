/*
 * Drives MainMenuActivity through its drawer rows and options menu, checking both the screens
 * opened and the server state they change. Each test signs in first because the menu reads the
 * current user. The second test keeps its ActivityController so it can pause and resume around a
 * delivered activity result. The third test creates a ride before the menu opens, so the menu
 * forwards to the offers screen on resume.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.branenix.android.client.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class MainMenuTest extends RideTestBase {
	/** The drawer rows and the options open their screens; sign out logs out and reopens the main menu. */
	@Test
	public void drawerAndOptionsOpenTheirScreensAndSignOutLogsOut() throws Exception {
		signInSam();
		MainMenuActivity main = start(MainMenuActivity.class);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("riderFragment") instanceof RiderSetupFragment);
		assertEquals("Sam Reyes", ((TextView) main.findViewById(R.id.tvNavDrawerName)).getText().toString());

		main.findViewById(R.id.rlMenuProfile).performClick();
		settle();
		// The profile dialog's visible texts come in layout order: name, then each count before
		// its label.
		assertTrue(texts(dialog(main, "profile").getWindow().getDecorView()).startsWith("Sam R. | 0 | Rides given | 3 | Rides received"));
		main.findViewById(R.id.rlMenuDriver).performClick();
		// For this user the Drive row opens a web page through a view intent; for an approved
		// driver it shows a fragment instead.
		assertEquals("http://rideshare.example/become-a-driver#body", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.rlMenuPaymentDetails).performClick();
		settle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PaymentDetailsFragment);
		assertEquals("Payment Details", main.getSupportActionBar().getTitle());

		checkCommonOptions(main);

		shadowOf(main).clickMenuItem(R.id.action_default_sign_out);
		settle();
		nextStarted(main, MainMenuActivity.class);
		assertTrue(main.isFinishing());
		// Signing out empties the server's token table.
		assertEquals(0, server.state().getJSONObject("tokens").length());
	}

	/** An approved driver's Drive row shows the driver screen; choose campus joins the chosen group; with none for the email a group request goes out as feedback. */
	@Test
	public void driverRowAndChooseCampusJoinsGroupOrRequestsOne() throws Exception {
		signIn("fb-cara", "Cara", "Lind");
		// The controller is kept instead of using start() so the test can pause and resume the
		// activity when the feedback result arrives.
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		settle();
		MainMenuActivity main = controller.get();
		main.findViewById(R.id.rlMenuDriver).performClick();
		settle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DriverSetupFragment);
		shadowOf(main).clickMenuItem(R.id.action_choose_campus);
		settle();
		ListView campuses = (ListView) dialog(main, "chooseGroupsFromMain").findViewById(R.id.lvDCCampuses);
		assertEquals(2, campuses.getAdapter().getCount());
		// Position 1 selects the second campus; the server then lists that group first for the
		// user.
		campuses.performItemClick(null, 1, 1);
		settle();
		assertEquals("grp-lakeside-south", server.findUserByFacebookId("fb-cara").getJSONArray("groups").getString(0));

		// Changing the email leaves no campus to offer, so the menu shows the noGroups
		// confirmation, which leads to the feedback request.
		User.GetCurrentUser().SetEmail("cara@nowhere.example");
		shadowOf(main).clickMenuItem(R.id.action_choose_campus);
		settle();
		confirm(main, "noGroups");
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FeedbackActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals("group", request.intent.getStringExtra("feedback"));
		// The activity is paused before the result is delivered and resumed after, the order in
		// which a device returns results.
		controller.pause();
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		controller.resume();
		settle();
		assertTrue(shownTexts().contains("Thank you for your feedback!"));
	}

	/** On resume a ride in progress opens the ride offers screen. */
	@Test
	public void rideInProgressOpensOffers() {
		samRequestsRide();
		MainMenuActivity main = start(MainMenuActivity.class);
		Intent offers = nextStarted(main, RideOfferActivity.class);
		// The default of true makes this assertion fail unless the menu explicitly passes false.
		assertFalse(offers.getBooleanExtra("RefreshOnStart", true));
		assertTrue(main.isFinishing());
	}
}
