/*
 * Runs a rider-driver chat on an accepted ride. Driver messages added on the stub server show up
 * after a chat push. A rider send first shows a progress spinner, then a time once confirmed. A
 * send made while the client points at a dead port is marked failed, and resending it after
 * confirmation moves it to the end. The server then holds it as the rider's fourth message.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branenix.android.client.ClientReset;
import com.branenix.android.client.Ride;

import org.json.JSONArray;
import org.junit.Test;

import java.net.ServerSocket;

public class ChatTest extends RideTestBase {
	/**
	 * Joins the tvCMessage text of every adapter row with ", ", giving the whole chat as one
	 * string.
	 */
	static String messages(ListView list) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			all.append(i > 0 ? ", " : "").append(((TextView) row(list, i).findViewById(R.id.tvCMessage)).getText());
		}
		return all.toString();
	}

	/**
	 * Builds a fresh row view from the adapter, so it reflects the current item state rather than
	 * a recycled view.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.etCWInputBox)).setText(text);
		chat.findViewById(R.id.rlChatWindowInputSend).performClick();
	}

	/** Chat pushes refresh the offer's messages in time order; a send is pending then confirmed; a failed one is resent. */
	@Test
	public void riderChatsWithDriverAndResendsFailedMessage() throws Exception {
		Ride ride = samRideAccepted("ds-ana");
		RideAcceptedActivity accepted = start(RideAcceptedActivity.class);
		accepted.findViewById(R.id.ivRideAcceptedChat).performClick();
		ChatActivity chat = start(shadowOf(accepted).getNextStartedActivity(), ChatActivity.class);
		ListView list = (ListView) chat.findViewById(R.id.lvCWChatItems);
		server.driver("ds-ana", "message", "Leaving now");
		push(SobrioPushIntentReceiver.MODE_CHAT, SobrioPushIntentReceiver.TYPE_DRIVE, "ds-ana");
		assertEquals("Leaving now", messages(list));

		send(chat, "At the door");
		// Before settle() the new row, at index 1, shows pbChatSending. After settle() it shows
		// tvCTime instead.
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.pbChatSending).getVisibility());
		settle();
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tvCTime).getVisibility());

		// new ServerSocket(0) takes a free port and try-with-resources closes it again.
		// Connections to that port should then be refused, so "Hello?" cannot be delivered.
		try (ServerSocket closed = new ServerSocket(0)) {
			ClientReset.pointAt(closed.getLocalPort());
		}
		send(chat, "Hello?");
		settle();
		// The client is pointed back at the stub so that the later push and the resend can
		// succeed.
		ClientReset.pointAt(server.getPort());
		server.driver("ds-ana", "message", "Outside");
		push(SobrioPushIntentReceiver.MODE_CHAT, SobrioPushIntentReceiver.TYPE_DRIVE, "ds-ana");
		// The failed message keeps its place at index 2, before the driver's "Outside", and shows
		// ivChatFailed.
		assertEquals("Leaving now, At the door, Hello?, Outside", messages(list));
		View failed = row(list, 2).findViewById(R.id.ivChatFailed);
		assertEquals(View.VISIBLE, failed.getVisibility());

		failed.performClick();
		settle();
		confirm(chat, "resendChat");
		// After the resend is confirmed, "Hello?" is listed last. The server stores four messages,
		// the last with role "rider".
		assertEquals("Leaving now, At the door, Outside, Hello?", messages(list));
		JSONArray stored = server.latestRide(ride.GetRider().GetObjectId()).getJSONArray("offers").getJSONObject(0).getJSONArray("messages");
		assertEquals(4, stored.length());
		assertEquals("Hello?", stored.getJSONObject(3).getString("message"));
		assertEquals("rider", stored.getJSONObject(3).getString("role"));
	}
}
