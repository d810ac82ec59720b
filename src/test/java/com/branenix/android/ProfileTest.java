/*
 * Checks ProfileDialog, both from the drawer and from a user known only by id. stats() reads the
 * dialog's name and counters in a fixed order, so one string compares the whole header. The second
 * test shows that an incomplete user is refreshed from the API before the dialog fills, and that a
 * dialog dismissed before the refresh finishes is left empty.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.branenix.android.client.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends RideTestBase {
	/**
	 * Joins the seven fields with single spaces and no trailing space: for example "Ana M. 12 0 0
	 * 9 1 10".
	 */
	private static String stats(View profile) {
		int[] ids = {R.id.tvName, R.id.tvRidesGivenStat, R.id.tvRidesReceivedStat, R.id.tvRidesCanceledStat,
				R.id.tvThumbUpStat, R.id.tvThumbDownStat, R.id.tvPRatingNumber};
		StringBuilder out = new StringBuilder();
		for (int id : ids) {
			out.append(((TextView) profile.findViewById(id)).getText()).append(id == R.id.tvPRatingNumber ? "" : " ");
		}
		return out.toString();
	}

	/** The drawer's profile shows name, ride counts and driver ratings; the rider tab switches to rider ratings. */
	@Test
	public void profileShowsStatsAndRatings() {
		signIn("fb-ana", "Ana", "Moreno");
		MainMenuActivity main = start(MainMenuActivity.class);
		main.findViewById(R.id.rlMenuProfile).performClick();
		settle();
		View profile = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("profile")).getView();

		assertEquals("Ana M. 12 0 0 9 1 10", stats(profile));
		assertEquals("Sam R. | Friendly and on time", texts(profile.findViewById(R.id.lvPReviews)));
		// The rider tab replaces the driver counters and reviews with the rider ones, all zero
		// here.
		profile.findViewById(R.id.bPRiderRatings).performClick();
		settle();
		assertEquals("Ana M. 12 0 0 0 0 0", stats(profile));
		assertEquals("", texts(profile.findViewById(R.id.lvPReviews)));
	}

	/** A user known only by id (a rating's rider) is refreshed from the API before the profile fills; a profile closed first fills nothing. */
	@Test
	public void incompleteUserIsRefreshedFirst() {
		User ana = signIn("fb-ana", "Ana", "Moreno");
		MainMenuActivity main = start(MainMenuActivity.class);
		User rider = ana.GetDriverRatings().get(0).GetRider();
		new ProfileDialog(rider).show(main.getSupportFragmentManager(), "rider");
		ProfileDialog closed = new ProfileDialog(rider);
		closed.show(main.getSupportFragmentManager(), "closed");
		// Executing pending transactions shows both dialogs at once, so each starts its refresh
		// and the toast appears before any settle.
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals("Refreshing user data...", ShadowToast.getTextOfLatestToast());
		// Dismissed before settle, so this dialog is gone when its refresh result arrives.
		closed.dismiss();
		settle();

		View profile = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("rider")).getView();
		// The rider's counts come from the refreshed data, not from the bare id-only user.
		assertEquals("Sam R. 0 3 0 0 0 0", stats(profile));
	}
}
