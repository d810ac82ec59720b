/*
 * Checks the arrived screen after the server marks the driver arrived and the cached ride is
 * refreshed. It covers the title and ride text, the map camera at the fixed LAT/LNG, the chat
 * button handing the accepted offer to the chat screen through a static field, and the pay button
 * replacing the screen with payment.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.branenix.android.client.Ride;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;

public class RideArrivedTest extends RideTestBase {
	/** The arrived screen shows driver's car and route, the map at the last location, chat, and pay opens payment. */
	@Test
	public void arrivedScreenShowsRideAndOpensChatAndPayment() throws Exception {
		Ride ride = samRideAccepted("ds-ana");
		server.driver("ds-ana", "arrive", null);
		// RefreshAsync pulls the arrival into the cached ride, so the screen starts on a ride
		// already marked arrived.
		ride.RefreshAsync(null);
		settle();
		RideArrivedActivity arrived = start(RideArrivedActivity.class);
		assertEquals("Driver has arrived", arrived.getSupportActionBar().getTitle());
		String shown = texts(arrived.findViewById(android.R.id.content));
		assertTrue(shown, shown.contains("1 College St | To | Lakeside Hall | Toyota Corolla | Blue | 2012"));
		CameraPosition camera = ((SupportMapFragment) arrived.getSupportFragmentManager().findFragmentById(R.id.fRideArrivedMap)).getMap().getCameraPosition();
		assertEquals(LAT, camera.target.latitude, 1e-9);
		assertEquals(LNG, camera.target.longitude, 1e-9);

		arrived.findViewById(R.id.ivRideArrivedChat).performClick();
		assertEquals("rider", nextStarted(arrived, ChatActivity.class).getStringExtra("SobrioChatMode"));
		// The chat screen gets its offer through the static BaseRideActivity.s_chatActiveOffer, so
		// it must be the very object the ride holds.
		assertSame(ride.GetAcceptedRideOffer(), BaseRideActivity.s_chatActiveOffer);
		arrived.findViewById(R.id.bRideArrivedPayDriver).performClick();
		nextStarted(arrived, PaymentConfirmationActivity.class);
		// Paying starts the payment screen and finishes the arrived screen.
		assertTrue(arrived.isFinishing());
	}
}
