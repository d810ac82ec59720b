/*
 * Exercises the app's push handling end to end under Robolectric. Pushes go in through
 * PushManager.shared().deliverPush or openNotification as string-extra bundles built by
 * RideTestBase.extras. settle() then runs the queued work before assertions read started
 * activities, local broadcasts and the fake server's state. The first test walks one ride from
 * offers to rating, the second checks the alert for three ways a ride ends, and the third
 * tabulates mode/type pairs against broadcast actions and opened screens. Within a test each step
 * relies on the server and the cached ride being left as the prior step left them, so steps cannot
 * be reordered.
 */
package com.branenix.android;

import static com.branenix.android.SobrioPushIntentReceiver.ACTION_DRIVEREVENT;
import static com.branenix.android.SobrioPushIntentReceiver.ACTION_NEWCHAT_DRIVER;
import static com.branenix.android.SobrioPushIntentReceiver.ACTION_NEWCHAT_RIDER;
import static com.branenix.android.SobrioPushIntentReceiver.ACTION_RIDEREVENT;
import static com.branenix.android.SobrioPushIntentReceiver.ACTION_UNSPECIFIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.branenix.android.client.Ride;
import com.branenix.android.client.User;
import com.urbanairship.push.PushManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PushTest extends RideTestBase {
	/** Ride pushes refresh the ride screens and move them on: offers -> accepted -> arrived -> one rating dialog -> main menu; the arrival notification opens the arrived screen on the server's ride. */
	@Test
	public void ridePushesMoveScreensOnToRating() throws Exception {
		Ride ride = samRequestsRide();
		RideOfferActivity offers = start(RideOfferActivity.class);
		// The offer is accepted through the client before the push, so the refresh the push
		// triggers already sees an accepted ride and moves the offers screen on to the accepted
		// screen.
		accept(ride, "ds-ben");
		push(SobrioPushIntentReceiver.MODE_RIDERHASNEWRIDE, SobrioPushIntentReceiver.TYPE_RIDE, ride.GetObjectId());
		RideAcceptedActivity accepted = start(nextStarted(offers, RideAcceptedActivity.class), RideAcceptedActivity.class);

		server.driver("ds-ben", "arrive", null);
		// Opening a mode 3, type 0 notification starts the arrived screen directly with the ride
		// id and RefreshOnStart true (see the routing table below), so the screen loads the
		// server's ride, where the driver has already arrived.
		PushManager.shared().openNotification(extras("3", "0", ride.GetObjectId()));
		settle();
		RideArrivedActivity tapped = start(shadowOf(app).getNextStartedActivity(), RideArrivedActivity.class);
		// The arrived screen started from the notification must not go on to start any other
		// screen once it has the server's ride.
		assertNull(shadowOf(tapped).getNextStartedActivity());
		// The arrival push is a separate path from the notification tap: it moves the accepted
		// screen that is still open on to its own arrived screen.
		push(SobrioPushIntentReceiver.MODE_DRIVERARRIVED, SobrioPushIntentReceiver.TYPE_RIDE, ride.GetObjectId());
		RideArrivedActivity arrived = start(nextStarted(accepted, RideArrivedActivity.class), RideArrivedActivity.class);

		// Pays with the first cached card through the client and settles, so the next pushes find
		// a paid ride on the server.
		ride.PayForCurrentRide(new Ride.RidePaymentInfoHolder(User.GetCurrentUser().GetCachedCardsList().get(0), 0), null);
		settle();
		// Two identical pushes arrive; the count below proves the arrived screen shows the rating
		// dialog once, not once per push.
		push(SobrioPushIntentReceiver.MODE_UNSPECIFIED, SobrioPushIntentReceiver.TYPE_RIDE, ride.GetObjectId());
		push(SobrioPushIntentReceiver.MODE_UNSPECIFIED, SobrioPushIntentReceiver.TYPE_RIDE, ride.GetObjectId());
		int ratingDialogs = 0;
		for (Fragment shown : arrived.getSupportFragmentManager().getFragments()) {
			ratingDialogs += shown instanceof SubmitRatingDialog ? 1 : 0;
		}
		assertEquals(1, ratingDialogs);
		// Thumb-down, then confirm, on the dialog tagged ratingDriver; the server then counts one
		// driverNegative for the driver and marks the ride ratedByRider.
		dialog(arrived, "ratingDriver").findViewById(R.id.ibDRDThumbDown).performClick();
		confirm(arrived, "ratingDriver");
		// The default of true makes a missing RefreshOnStart extra fail, so the main menu must be
		// started with it set to false.
		assertFalse(nextStarted(arrived, MainMenuActivity.class).getBooleanExtra("RefreshOnStart", true));
		assertEquals(1, server.state().getJSONObject("users").getJSONObject("usr-drv-ben").getJSONObject("history").getInt("driverNegative"));
		assertTrue(server.latestRide(ride.GetRider().GetObjectId()).getBoolean("ratedByRider"));
	}

	/** Rule (inspectStatus): a ride the driver cancelled, the rider missed or reported ends in the main menu with an alert. */
	@Test
	public void endedRidesAlertOut() throws Exception {
		// The rider's ride is accepted by drive session ds-ana before the loop; each later pass
		// publishes and accepts a fresh ride, because the previous one has ended.
		Ride ride = samRideAccepted("ds-ana");
		String[] alerts = {"The driver has cancelled your ride.", "You didn't show up for your ride!",
				"Your driver has been reported. Users who receive negative feedback may be subject to account suspension."};
		for (int i = 0; i < alerts.length; i++) {
			ride = i == 0 ? ride : accept(publishRide(), "ds-ana");
			RideAcceptedActivity accepted = start(RideAcceptedActivity.class);
			// Passes 0 and 1 end the ride from the driver's side on the server (cancel, then
			// no-show); pass 2 reports the driver through the client instead.
			if (i < 2) {
				server.driver("ds-ana", i == 0 ? "cancel" : "noshow", null);
			} else {
				ride.ReportDriver("Rude", null);
				settle();
			}
			// Every pass sends the same driver-arrived push, yet each ends in the main menu with
			// its own alert, so the ride's ended status decides the outcome, not the push mode.
			push(SobrioPushIntentReceiver.MODE_DRIVERARRIVED, SobrioPushIntentReceiver.TYPE_RIDE, ride.GetObjectId());
			assertEquals(alerts[i], nextStarted(accepted, MainMenuActivity.class).getStringExtra("ShowAlertMessage"));
		}
	}

	/** Rule (SobrioPushIntentReceiver): received pushes go out by mode and type; opened notifications open the mode's screen. */
	@Test
	public void receiverRoutesByModeAndType() {
		// Collects every local broadcast for the five receiver actions; each delivered push must
		// yield exactly one, removed in arrival order.
		final List<Intent> heard = new ArrayList<Intent>();
		IntentFilter all = new IntentFilter(ACTION_RIDEREVENT);
		for (String action : new String[] {ACTION_DRIVEREVENT, ACTION_NEWCHAT_DRIVER, ACTION_NEWCHAT_RIDER, ACTION_UNSPECIFIED}) {
			all.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, all);
		// Each row holds a mode, a type and the expected action. For example {"5","0"} goes to
		// ACTION_NEWCHAT_DRIVER and {"5","1"} to ACTION_NEWCHAT_RIDER, while {"5","7"}, "9001" and
		// the non-numeric "x" all fall to ACTION_UNSPECIFIED.
		String[][] received = {{"1", "0", ACTION_RIDEREVENT}, {"3", "0", ACTION_RIDEREVENT}, {"2", "1", ACTION_DRIVEREVENT},
				{"4", "1", ACTION_DRIVEREVENT}, {"6", "1", ACTION_DRIVEREVENT}, {"5", "0", ACTION_NEWCHAT_DRIVER},
				{"5", "1", ACTION_NEWCHAT_RIDER}, {"5", "7", ACTION_UNSPECIFIED}, {"9001", "0", ACTION_UNSPECIFIED}, {"x", "1", ACTION_UNSPECIFIED}};
		for (String[] c : received) {
			Bundle extras = extras(c[0], c[1], "obj-" + c[0]);
			// The notification id must reach the broadcast unchanged; this is checked below.
			extras.putInt("com.urbanairship.push.NOTIFICATION_ID", 7);
			PushManager.shared().deliverPush(extras);
			settle();
			Intent out = heard.remove(0);
			assertEquals(c[2], out.getAction());
			// String extras come out as ints. A mode that does not parse ("x") gives -1 for both
			// mode and type, even though its type "1" is numeric; the default of 0 makes a missing
			// extra fail.
			assertEquals(c[0].equals("x") ? -1 : Integer.parseInt(c[0]), out.getIntExtra("sobrio_mode", 0));
			assertEquals(c[0].equals("x") ? -1 : Integer.parseInt(c[1]), out.getIntExtra("sobrio_type", 0));
			assertEquals("obj-" + c[0], out.getStringExtra("sobrio_objectId"));
			assertEquals(7, out.getIntExtra("com.urbanairship.push.NOTIFICATION_ID", 0));
		}
		// No push produced more than one broadcast.
		assertTrue(heard.isEmpty());

		// Each opened row gives the started screen, the id it carries and its RefreshOnStart.
		// Main-menu rows carry no id and read as null; the "9001" row starts a view intent with a
		// data URI instead of a component, and it is the only row with RefreshOnStart false.
		String[][] opened = {{"1", "0", "RideOfferActivity obj-1 true"}, {"3", "0", "RideArrivedActivity obj-3 true"},
				{"4", "1", "MainMenuActivity null true"}, {"6", "1", "MainMenuActivity null true"}, {"5", "1", "RideOfferActivity obj-5 true"},
				{"2", "1", "MainMenuActivity null true"}, {"9001", "0", "market://details?id=com.branenix.android null false"}};
		for (String[] c : opened) {
			PushManager.shared().openNotification(extras(c[0], c[1], "obj-" + c[0]));
			settle();
			Intent screen = shadowOf(app).getNextStartedActivity();
			// The id is read from SobrioRideId when present, otherwise from SobrioDriveSessionId,
			// so one assertion covers screens opened by either id.
			String id = screen.hasExtra("SobrioRideId") ? screen.getStringExtra("SobrioRideId") : screen.getStringExtra("SobrioDriveSessionId");
			// getShortClassName starts with a dot for classes in the app's package; substring(1)
			// drops it. A component-less intent is described by its data string instead.
			assertEquals(c[2], (screen.getComponent() == null ? screen.getDataString() : screen.getComponent().getShortClassName().substring(1))
					+ " " + id + " " + screen.getBooleanExtra("RefreshOnStart", false));
			// Every opened notification's intent carries FLAG_ACTIVITY_NEW_TASK.
			assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
		// Mode 5 with type 0, opened rather than received, starts no screen at all.
		PushManager.shared().openNotification(extras("5", "0", "obj-5"));
		settle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
