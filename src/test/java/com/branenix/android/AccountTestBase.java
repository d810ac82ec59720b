package com.branenix.android;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.branenix.android.client.Ride;
import com.branenix.android.client.User;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/** Helpers of the account-side tests: a published ride, a shown dialog fragment's dialog. */
abstract class AccountTestBase extends HostTestBase {
	/** Publishes a Northfield ride for the signed-in user through the client; offers from ds-ana and ds-ben. */
	Ride publishRide() {
		Ride ride = Ride.CreateNewRide(User.GetCurrentUser().GetCachedGroups().get(0), new Date(), new LatLng(LAT, LNG),
				"1 College St", "Library", 2);
		ride.PublishNewRide(null);
		settle();
		return Ride.GetCachedCurrentRide();
	}

	/** Publishes a ride and accepts the first offer through the client. */
	Ride acceptedRide() {
		Ride ride = publishRide();
		ride.AcceptOffer(ride.GetOffers().get(0).GetDriveSession(), null);
		settle();
		return Ride.GetCachedCurrentRide();
	}

	static Dialog dialog(FragmentActivity activity, String tag) {
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}
}
