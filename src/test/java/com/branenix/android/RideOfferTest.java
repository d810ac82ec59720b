/*
 * Checks the offers screen a rider sees after publishing: the rows built by the list adapter, a
 * chat count refreshed by a ride push, declining an offer, chat, accepting an offer, and
 * cancelling the request. The server side holds two offers, from drive sessions ds-ana and ds-ben.
 * Each click settles before the list or the server is read again.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.branenix.android.client.Ride;

import org.json.JSONObject;
import org.junit.Test;

public class RideOfferTest extends RideTestBase {
	/**
	 * Asks the adapter for a new row view with no view to reuse, so each call reflects the
	 * adapter's current data; the tests click buttons on these views directly.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The offers show; a ride push refreshes them; decline drops one, chat opens with all the driver's messages, accept confirms and moves on. */
	@Test
	public void offersShowRefreshAndAreDeclinedChattedAndAccepted() throws Exception {
		Ride ride = samRequestsRide();
		RideOfferActivity offers = start(RideOfferActivity.class);
		ListView list = (ListView) offers.findViewById(R.id.lvRideOffers);
		assertEquals(2, list.getAdapter().getCount());
		String ana = texts(row(list, 0));
		// Row 0 is the ds-ana offer; the pick-up time in the middle is left unchecked.
		assertTrue(ana, ana.startsWith("Ana Moreno | $5.00 | ") && ana.endsWith(" | Blue Toyota Corolla | Accept | Decline | Chat (0)"));

		server.driver("ds-ana", "message", "On my way");
		// The message is on the server before the push, so the refresh the push triggers raises
		// the row's chat count from 0 to 1.
		push(SobrioPushIntentReceiver.MODE_RIDERHASNEWRIDE, SobrioPushIntentReceiver.TYPE_RIDE, ride.GetObjectId());
		assertTrue(texts(row(list, 0)).endsWith("Chat (1)"));

		// Row 1 is the ds-ben offer; declining it drops the list to one row and records ds-ben
		// first in offerDeclines on the server.
		row(list, 1).findViewById(R.id.bRODecline).performClick();
		settle();
		assertEquals(1, list.getAdapter().getCount());
		JSONObject stored = server.latestRide(ride.GetRider().GetObjectId());
		assertEquals("ds-ben", stored.getJSONArray("offerDeclines").getString(0));

		server.driver("ds-ana", "message", "At the corner");
		row(list, 0).findViewById(R.id.bROChat).performClick();
		Intent toChat = nextStarted(offers, ChatActivity.class);
		assertEquals("rider", toChat.getStringExtra("SobrioChatMode"));
		assertSame(offer(ride, "ds-ana"), BaseRideActivity.s_chatActiveOffer);
		ChatActivity chat = start(toChat, ChatActivity.class);
		// The chat screen shows both of the driver's messages in order: the one counted earlier
		// and the one sent after that refresh.
		assertEquals("On my way, At the corner", ChatTest.messages((ListView) chat.findViewById(R.id.lvCWChatItems)));

		// Accepting starts the accepted screen, finishes the offers screen and stores
		// statusConfirmed with ds-ana as the accepted session.
		row(list, 0).findViewById(R.id.bROAccept).performClick();
		settle();
		nextStarted(offers, RideAcceptedActivity.class);
		assertTrue(offers.isFinishing());
		stored = server.latestRide(ride.GetRider().GetObjectId());
		assertTrue(stored.getBoolean("statusConfirmed"));
		assertEquals("ds-ana", stored.getString("accepted"));
	}

	/** Cancelling the request after confirming cancels the ride and returns to the main menu. */
	@Test
	public void cancelRequestCancelsRide() throws Exception {
		Ride ride = samRequestsRide();
		RideOfferActivity offers = start(RideOfferActivity.class);
		shadowOf(offers).clickMenuItem(R.id.action_ro_cancel);
		settle();
		confirm(offers, "cancelRide");

		Intent menu = nextStarted(offers, MainMenuActivity.class);
		// The default of true makes a missing RefreshOnStart extra fail.
		assertFalse(menu.getBooleanExtra("RefreshOnStart", true));
		assertTrue(server.latestRide(ride.GetRider().GetObjectId()).getBoolean("statusRiderCancelled"));
	}
}
