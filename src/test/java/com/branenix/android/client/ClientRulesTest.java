/*
 * Checks client rules that need a running server or odd input: HTTP status to exception mapping,
 * JSON merging, ISO 8601 dates, point text, and offer identity across refreshes.
 */
package com.branenix.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branenix.android.RideTestBase;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ClientRulesTest extends RideTestBase {
	/**
	 * Returns the SobrioException the call throws and fails the test if none is thrown; any other
	 * exception passes through.
	 */
	private static SobrioException failure(Call call) {
		try {
			call.run();
		} catch (SobrioException e) {
			return e;
		}
		throw new AssertionError("no exception");
	}

	/**
	 * A throwing functional type, since the lambdas below throw the checked SobrioException.
	 */
	private interface Call {
		void run() throws SobrioException;
	}

	/** Rule (SRAInteropHelper): 200 gives the body; 400 a database error with the error data; 401 unauthorized; other status an HTTP error with its message; no server a connection error. */
	@Test
	public void statusCodesMapToExceptions() throws Exception {
		final String token = signInSam().getAccessToken();
		assertEquals("grp-northfield", SRAInteropHelper.GetGroupsForEmail("sam@northfield.example", "key", token).getJSONObject(0).getString("_id"));

		// An empty key counts as missing on the server, giving 400 with status 2005, which becomes
		// a plain SobrioDatabaseException carrying error data.
		SobrioDatabaseException missingKey = (SobrioDatabaseException) failure(() -> SRAInteropHelper.GetUserGroups(null, "", token));
		assertEquals(SobrioDatabaseException.class, missingKey.getClass());
		assertEquals(ErrorData.CODE_APIKEYWRONG, missingKey.GetErrorData().GetErrorCode());
		assertEquals("Missing BRANENIX-API-KEY header", missingKey.GetErrorData().GetFriendlyMessage());

		// An unknown token gives 401; its exception is the unauthorized subclass and carries no
		// error data.
		SobrioDatabaseException badToken = (SobrioDatabaseException) failure(() -> SRAInteropHelper.GetUserGroups(null, "key", "tok-unknown"));
		assertEquals(SobrioUnauthorizedException.class, badToken.getClass());
		assertFalse(badToken.HasErrorData());

		// A user known only locally: the profile lookup gets a 404, which has no error data and so
		// yields the generic HTTP message.
		final User nobody = SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject("usr-nobody", User.class, new JSONObject("{\"_id\":\"usr-nobody\"}"));
		SobrioDatabaseHttpException notFound = (SobrioDatabaseHttpException) failure(() -> SRAInteropHelper.RefreshPublicUser(nobody, "key", token));
		assertEquals(404, notFound.GetResponse().getStatusLine().getStatusCode());
		assertFalse(notFound.HasErrorData());
		assertEquals("HTTP error communicating with the Sobrio Database", notFound.getMessage());
		// The message is built as message, colon, then code.
		assertEquals("Gateway down: 502", new SobrioDatabaseHttpException("502", null, null, "Gateway down").getMessage());

		// Binding port 0 takes a free port; closing the socket at the end of the try leaves
		// nothing listening there, so the next call cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			ClientReset.pointAt(closed.getLocalPort());
		}
		assertEquals(SobrioConnectionException.class, failure(() -> SRAInteropHelper.GetUserGroups(null, "key", token)).getClass());
	}

	/** Rule (SobrioMarshallableObject): data merges key by key with nulls kept; dates go to and from ISO 8601 with offsets. */
	@Test
	public void mergeAndIso8601Dates() throws Exception {
		SobrioMarshallableObject object = new SobrioMarshallableObject(new JSONObject("{\"a\":1,\"b\":\"x\"}")) {
			@Override
			public boolean HasCompleteData() {
				return true;
			}
		};
		// a is kept, b is overwritten and the explicit null for c is stored rather than dropped.
		object.SetInternalData(new JSONObject("{\"b\":\"y\",\"c\":null}"));
		assertEquals("{\"a\":1,\"b\":\"y\",\"c\":null}", object.GetInternalData().toString());

		TimeZone zone = TimeZone.getDefault();
		// 1393698600123 ms is 2014-03-01 18:30:00.123 UTC, so under GMT+01:00 it is written as
		// 19:30 with +01:00; the zone is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
		try {
			object.putFieldName("when", new Date(1393698600123L));
			assertEquals("2014-03-01T19:30:00.123+01:00", object.optStringField("when"));
			assertEquals(1393698600123L, object.getDateField("when").getTime());
			object.putFieldName("when", "2014-03-01T18:30:00.000Z");
			assertEquals(1393698600000L, object.getDateField("when").getTime());
			// Without milliseconds the text does not parse: optDateField returns its default null,
			// while getDateField throws a RuntimeException caused by SobrioMarshallingException.
			object.putFieldName("when", "2014-03-01T18:30:00Z");
			assertNull(object.optDateField("when", null));
			try {
				object.getDateField("when");
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getCause() instanceof SobrioMarshallingException);
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** Rule (SobrioMarshallableObject): a point set on an object reads back; it is sent as "lat,lng" with decimal points in any locale. */
	@Test
	public void pointsReadBackAndSend() throws Exception {
		DeviceInfo object = new DeviceInfo();
		object.putFieldName("loc", new LatLng(44.4583, -93.1616));
		assertEquals(-93.1616, object.optPointField("loc").longitude, 0);

		Locale locale = Locale.getDefault();
		// German formatting uses a decimal comma, so this shows the point text keeps dots and six
		// decimals.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("44.458300,-93.161600", SobrioMarshallableObject.pointToJSON(new LatLng(44.4583, -93.1616)));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Rule (Ride.parseOffers): a refresh or a decline keeps the existing offer instances and updates them in place. */
	@Test
	public void refreshedOffersKeepTheirInstances() throws Exception {
		Ride ride = samRequestsRide();
		List<RideOffer> offers = ride.GetOffers();
		RideOffer ana = offers.get(0);
		RideOffer ben = offers.get(1);
		// Ana's drive session posts a chat message; after the refresh the same RideOffer objects
		// hold it and count one unread for the rider.
		server.driver("ds-ana", "message", "On my way");
		ride.RefreshAsync(null);
		settle();
		assertSame(ana, ride.GetOffers().get(0));
		assertSame(ben, ride.GetOffers().get(1));
		assertEquals("On my way", ana.GetChatMessages().get(0).GetMessage());
		assertEquals(1, ana.GetRiderUnreadCount());

		// Declining Ana removes her offer, and Ben's instance moves to index 0 unchanged.
		ride.DeclineOffer(ana.GetDriveSession(), null);
		settle();
		assertEquals(1, ride.GetOffers().size());
		assertSame(ben, ride.GetOffers().get(0));
	}
}
