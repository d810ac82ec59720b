/*
 * Exercises client calls against the test server: each test signs Sam in, makes a call with a null
 * callback, runs settle() so the answer is applied, then checks the client's cached objects and,
 * where it matters, the server's stored state.
 */
package com.branenix.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.Settings;

import com.branenix.android.HostTestBase;
import com.google.android.gms.maps.model.LatLng;
import com.urbanairship.UAirship;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

public class ClientCallsTest extends HostTestBase {
	/** The user's cars are added, listed and deleted on the API. */
	@Test
	public void userCars() throws Exception {
		User sam = signInSam();
		sam.AddNewCar(Car.CreateNewCar("Volvo", "V70", "Black", "2009", "NFC 909"), null);
		settle();
		// Emptying the local list means the car read back below can only come from the server's
		// listing.
		sam.GetCachedCarsList().clear();

		sam.RefreshCachedCarsList(null);
		settle();
		Car listed = sam.GetCachedCarsList().get(0);
		assertEquals("Volvo V70", listed.GetMake() + " " + listed.GetModel());

		sam.DeleteCar(listed, null);
		settle();
		assertTrue(sam.GetCachedCarsList().isEmpty());
		assertEquals(0, server.findUserByFacebookId("fb-sam").getJSONArray("cars").length());
	}

	/** The user's cards and groups come from the API. */
	@Test
	public void userCardsAndGroups() throws Exception {
		User sam = signInSam();
		addCard(sam);
		// Both caches are emptied so the assertions below can only pass if the two calls refill
		// them.
		sam.SetCachedPaymentAccount(null);
		sam.GetCachedGroups().clear();

		sam.GetCreditCards(null);
		sam.PopulateUserGroups(null);
		settle();

		assertEquals("4242", sam.GetCachedCardsList().get(0).GetLastFour());
		assertEquals("Northfield College", sam.GetCachedGroups().get(0).GetName());
	}

	/** A new ride has no group until published; an offer's car gives the photo the stand-in serves; declining an offer drops it, accepting another confirms the ride on the API. */
	@Test
	public void rideDeclineAndAcceptOffer() throws Exception {
		User sam = signInSam();
		// The group passed here is not set on the ride until it is published; afterwards the
		// cached current ride holds the same Group instance as the user's cache.
		Ride created = Ride.CreateNewRide(sam.GetCachedGroups().get(0), new Date(), new LatLng(44.4583, -93.1616), "1 College St", "Library", 1);
		assertNull(created.GetGroup());
		created.PublishNewRide(null);
		settle();
		Ride ride = Ride.GetCachedCurrentRide();
		assertSame(sam.GetCachedGroups().get(0), ride.GetGroup());
		assertEquals(2, ride.GetOffers().size());
		DriveSession ana = ride.GetOffers().get(0).GetDriveSession();
		DriveSession ben = ride.GetOffers().get(1).GetDriveSession();
		Car car = ana.GetCar();
		// The expected URL is built from the server's port, which changes from run to run.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/stub/car.png", car.GetImageUrl());
		car.FetchImage();
		settle();
		// 48 is the width of the PNG the server serves, so this shows FetchImage downloaded and
		// decoded it.
		assertEquals(48, car.GetCachedImage().getWidth());

		// Ben is declined first so one offer is left; accepting Ana then confirms the ride, and
		// the server's copy records Ben's id under offerDeclines.
		ride.DeclineOffer(ben, null);
		settle();
		assertEquals(1, Ride.GetCachedCurrentRide().GetOffers().size());
		ride.AcceptOffer(ana, null);
		settle();

		assertTrue(Ride.GetCachedCurrentRide().IsConfirmed());
		assertEquals("Ana", Ride.GetCachedCurrentRide().GetAcceptedRideOffer().GetDriverUser().GetFirstName());
		JSONObject stored = server.latestRide("usr-rider-sam");
		assertEquals(ben.GetObjectId(), stored.getJSONArray("offerDeclines").getString(0));
		assertTrue(stored.getBoolean("statusConfirmed"));
	}

	/** Push takes off with the options of the build's environment (production for version 1.0). */
	@Test
	public void pushTakesOffInBuildEnvironment() throws Exception {
		assertTrue(UAirship.shared().getAirshipConfigOptions().inProduction);
	}

	/** Initialize reports the device's own id at login. */
	@Test
	public void loginReportsDeviceId() throws Exception {
		// The device id is set before Initialize, which is run again and re-pointed at the server
		// so the next login reports the new id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		SobrioDatabaseManager.Initialize("YOUR_API_KEY", app);
		ClientReset.pointAt(server.getPort());
		signInSam();
		assertEquals("a1b2c3d4e5f60718", server.findUserByFacebookId("fb-sam").getJSONObject("device").getString("hardwareName"));
	}

	/** Uninitialize closes the client (cache cleared, GetInstance refused) until Initialize runs again. */
	@Test
	public void uninitializeClosesClient() throws Exception {
		Group northfield = signInSam().GetCachedGroups().get(0);
		assertSame(northfield, SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject("grp-northfield", Group.class));

		// After Uninitialize GetInstance must throw; Initialize and pointAt then restore a working
		// client.
		SobrioDatabaseManager.GetInstance().Uninitialize();
		try {
			SobrioDatabaseManager.GetInstance();
			fail("GetInstance after Uninitialize");
		} catch (RuntimeException expected) {
		}
		SobrioDatabaseManager.Initialize("YOUR_API_KEY", app);
		ClientReset.pointAt(server.getPort());

		// A fresh instance has its own domain-object cache, so the same id gives a different
		// Group; the still-current user can reload groups from the server.
		assertNotSame(northfield, SobrioDatabaseManager.GetInstance().GetOrCreateDomainObject("grp-northfield", Group.class));
		User.GetCurrentUser().GetCachedGroups().clear();
		User.GetCurrentUser().PopulateUserGroups(null);
		settle();
		assertFalse(User.GetCurrentUser().GetCachedGroups().isEmpty());
	}
}
