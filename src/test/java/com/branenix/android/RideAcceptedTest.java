/*
 * Checks the accepted-ride screen: the text it renders from the accepted offer, the driver's
 * marker on its map, the chat icon switching on a chat push, the refresh menu moving on once the
 * driver has arrived, and the menu's profile, report and cancel actions. Each test starts from a
 * ride whose offer from drive session ds-ana was accepted through the client. It then starts the
 * screen and drives it with clicks, menu items and pushes, settling after each.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.branenix.android.client.Ride;
import com.branenix.android.client.SobrioMarshallableObject;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

public class RideAcceptedTest extends RideTestBase {
	/**
	 * The resource id the chat icon's drawable was created from, which lets the tests tell the
	 * read icon from the unread one.
	 */
	private int chatIcon(RideAcceptedActivity accepted) {
		return shadowOf(((ImageView) accepted.findViewById(R.id.ivRideAcceptedChat)).getDrawable()).getCreatedFromResId();
	}

	/** Driver, stats, price, route, car and marker show; a chat push shows unread chat; refresh moves on. */
	@Test
	public void acceptedRideShowsDriverChatsAndRefreshes() throws Exception {
		samRideAccepted("ds-ana");
		RideAcceptedActivity accepted = start(RideAcceptedActivity.class);
		String shown = texts(accepted.findViewById(android.R.id.content));
		// texts joins the screen's texts with " | "; the pick-up time is matched by pattern
		// because it follows the clock.
		assertTrue(shown, shown.matches("Ana Moreno \\| 9 \\| 1 \\| Price \\| \\$5\\.00 \\| Pick-up \\| \\d+:\\d\\d [AP]M \\| From \\| 1 College St \\| To \\| Lakeside Hall \\| Toyota Corolla \\| Blue \\| 2012"));
		List<Marker> markers = ((SupportMapFragment) accepted.getSupportFragmentManager().findFragmentById(R.id.fRAMap)).getMap().getMarkers();
		assertEquals(1, markers.size());
		assertEquals(44.4600, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(R.drawable.action_chat_read, chatIcon(accepted));

		server.driver("ds-ana", "message", "Leaving now");
		// The message is stored on the server before the chat push for the drive session, so the
		// screen's refresh finds an unread message.
		push(SobrioPushIntentReceiver.MODE_CHAT, SobrioPushIntentReceiver.TYPE_DRIVE, "ds-ana");
		assertEquals(R.drawable.action_chat_unread, chatIcon(accepted));

		server.driver("ds-ana", "arrive", null);
		// Refresh shows a toast, picks up the arrival stored on the server and starts the arrived
		// screen.
		shadowOf(accepted).clickMenuItem(R.id.action_ra_refresh);
		settle();
		assertEquals("Refreshing...", ShadowToast.getTextOfLatestToast());
		nextStarted(accepted, RideArrivedActivity.class);
	}

	/** A driver with no location yet gets no marker, and the camera stays where it started. */
	@Test
	public void driverWithoutLocationLeavesMapAsItWas() throws Exception {
		Ride ride = samRideAccepted("ds-ana");
		// Ana's app has sent no location yet.
		Method merge = SobrioMarshallableObject.class.getDeclaredMethod("SetInternalData", JSONObject.class);
		merge.setAccessible(true);
		merge.invoke(ride.GetAcceptedRideOffer().GetDriveSession(), new JSONObject("{\"currentLoc\":null}"));
		RideAcceptedActivity accepted = start(RideAcceptedActivity.class);
		// Window focus is signalled by hand so that any work the screen does on focus has run
		// before the map is checked.
		accepted.onWindowFocusChanged(true);
		GoogleMap map = ((SupportMapFragment) accepted.getSupportFragmentManager().findFragmentById(R.id.fRAMap)).getMap();
		assertEquals(0, map.getMarkers().size());
		// The camera target's latitude is still 0.0, the map's starting position.
		assertEquals(0.0, map.getCameraPosition().target.latitude, 0);
	}

	/** The menu opens profile, feedback, settings and help, reports the driver as feedback, and cancels the ride. */
	@Test
	public void menuReportsDriverAndCancelsRide() throws Exception {
		Ride ride = samRideAccepted("ds-ana");
		RideAcceptedActivity accepted = start(RideAcceptedActivity.class);
		shadowOf(accepted).clickMenuItem(R.id.action_ra_profile);
		settle();
		// The profile dialog's text begins with the rider's first name and last initial.
		assertTrue(texts(dialog(accepted, "profile").getWindow().getDecorView()).startsWith("Sam R."));
		checkCommonOptions(accepted);

		shadowOf(accepted).clickMenuItem(R.id.action_ra_report);
		settle();
		confirm(accepted, "reportDriver");
		// Confirming the report starts the feedback screen with its feedback extra set to
		// reportDriver.
		assertEquals("reportDriver", nextStarted(accepted, FeedbackActivity.class).getStringExtra("feedback"));

		shadowOf(accepted).clickMenuItem(R.id.action_ra_cancel);
		settle();
		confirm(accepted, "cancelRide");
		nextStarted(accepted, MainMenuActivity.class);
		// After the cancel is confirmed, the server records statusRiderCancelled on the rider's
		// latest ride.
		assertTrue(server.latestRide(ride.GetRider().GetObjectId()).getBoolean("statusRiderCancelled"));
	}
}
