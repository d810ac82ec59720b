/*
 * Shared steps for the ride tests on top of HostTestBase: signing in through the login screen,
 * entering a card, publishing and accepting a ride through the client, finding dialog fragments by
 * tag, and delivering pushes. Every step that starts asynchronous work ends with settle(), so
 * callers can assert right after it. Rides are published in the current user's first cached group
 * at the fixed LAT/LNG. The cached current ride is what later steps act on.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.branenix.android.client.Ride;
import com.branenix.android.client.RideOffer;
import com.branenix.android.client.User;
import com.facebook.Session;
import com.google.android.gms.maps.model.LatLng;
import com.urbanairship.push.PushManager;

import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** Shared steps of the job tests: Sam with a card and a published Northfield ride, dialogs, pushes. */
public abstract class RideTestBase extends HostTestBase {

	/**
	 * Returns null when no fragment has the tag. The casts fail if the activity is not an
	 * AppCompatActivity or the tagged fragment is not a DialogFragment.
	 */
	static Dialog dialog(Activity activity, String tag) {
		DialogFragment fragment = (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
		return fragment == null ? null : fragment.getDialog();
	}

	/** Signs in on the login screen with the login button as the given Facebook account. */
	protected FacebookLoginActivity tapFacebookLogin(String facebookId, String firstName, String lastName) {
		// The Facebook session account is set before the screen starts, so the button signs in as
		// the given account.
		Session.setStandInAccount(facebookId, firstName, lastName);
		FacebookLoginActivity login = start(FacebookLoginActivity.class);
		login.findViewById(R.id.authButton).performClick();
		settle();
		return login;
	}

	/** Taps the positive button of the dialog fragment shown under the tag. */
	protected void confirm(Activity activity, String tag) {
		((AlertDialog) dialog(activity, tag)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Settles so the work started by the positive button finishes before the caller asserts.
		settle();
	}

	/** The options the screens' menus share: feedback, settings and the help link. */
	static void checkCommonOptions(Activity screen) {
		shadowOf(screen).clickMenuItem(R.id.action_default_feedback);
		nextStarted(screen, FeedbackActivity.class);
		shadowOf(screen).clickMenuItem(R.id.action_default_settings);
		nextStarted(screen, SettingsActivity.class);
		shadowOf(screen).clickMenuItem(R.id.action_default_help);
		// The help item starts a view intent whose data string is the help page.
		assertEquals("http://rideshare.example/about/help#body", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	/** Types card 4242424242424242 12/2030 into the add-card screen and saves. */
	protected void saveCard(AddCreditCardActivity add) {
		((EditText) add.findViewById(R.id.etAddCardNumber)).setText("4242424242424242");
		((EditText) add.findViewById(R.id.etAddCardMonth)).setText("12");
		((EditText) add.findViewById(R.id.etAddCardYear)).setText("2030");
		((EditText) add.findViewById(R.id.etAddCardCvv)).setText("123");
		// Saving goes to the server; the settle lets it finish so the caller can read the
		// activity's result.
		add.findViewById(R.id.bAddCardSave).performClick();
		settle();
	}

	/** The texts of every dialog shown so far. */
	static String shownTexts() {
		StringBuilder all = new StringBuilder();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			all.append(texts(shown.getWindow().getDecorView())).append('\n');
		}
		return all.toString();
	}

	/** Sam, with a card, requests a ride through the client. */
	protected Ride samRequestsRide() {
		addCard(signInSam());
		// The card is added for the signed-in user before publishing, since a ride request needs a
		// card.
		return publishRide();
	}

	/** The signed-in user requests a ride for 2 from 1 College St to Lakeside Hall in their group. */
	protected Ride publishRide() {
		// Starts now, for 2 passengers, in the first cached group. After settling, the cached
		// current ride is the one just published, and it is returned.
		Ride.CreateNewRide(User.GetCurrentUser().GetCachedGroups().get(0), new Date(), new LatLng(LAT, LNG), "1 College St", "Lakeside Hall", 2).PublishNewRide(null);
		settle();
		return Ride.GetCachedCurrentRide();
	}

	/**
	 * Publishes a ride for the rider and accepts the offer from the given drive session.
	 */
	protected Ride samRideAccepted(String driveSessionId) {
		return accept(samRequestsRide(), driveSessionId);
	}

	/** The offer of the given drive session accepted through the client. */
	protected Ride accept(Ride ride, String driveSessionId) {
		ride.AcceptOffer(offer(ride, driveSessionId).GetDriveSession(), null);
		settle();
		return ride;
	}

	/**
	 * Matches the offer by its drive session's object id; throws AssertionError when none matches,
	 * so a missing offer fails the test.
	 */
	static RideOffer offer(Ride ride, String driveSessionId) {
		for (RideOffer offer : ride.GetOffers()) {
			if (offer.GetDriveSession().GetObjectId().equals(driveSessionId)) {
				return offer;
			}
		}
		throw new AssertionError("no offer from " + driveSessionId);
	}

	/** A push as the push service hands it over: string extras mode, type and object id. */
	static Bundle extras(String mode, String type, String objectId) {
		// All three values are strings; the receiver turns mode and type into ints, as PushTest
		// checks.
		Bundle extras = new Bundle();
		extras.putString("sobrio_mode", mode);
		extras.putString("sobrio_type", type);
		extras.putString("sobrio_objectId", objectId);
		return extras;
	}

	/**
	 * Settles, so the broadcasts and screen changes the push causes have happened by the time push
	 * returns.
	 */
	protected void push(int mode, int type, String objectId) {
		PushManager.shared().deliverPush(extras(String.valueOf(mode), String.valueOf(type), objectId));
		settle();
	}
}
