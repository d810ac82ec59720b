/*
 * Covers sign-in through FacebookLoginActivity. One test checks the intro pager and the
 * explanation dialog, then taps the login button as an account the server already knows, and
 * checks the activity result, the client's user and groups, and the server's tokens. The other
 * shows that an account the server marks as new is routed to account setup.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.branenix.android.client.User;
import com.facebook.Session;

import org.junit.Test;

public class LoginTest extends RideTestBase {
	/** Intro pages and why-Facebook dialog; an existing user signs in with the login button and returns RESULT_OK with groups. */
	@Test
	public void existingUserSignsInAndReturnsOk() throws Exception {
		// The account is set before the activity starts so the login button signs in as it.
		Session.setStandInAccount("fb-sam", "Sam", "Reyes");
		FacebookLoginActivity login = start(FacebookLoginActivity.class);
		assertEquals(4, ((ViewPager) login.findViewById(R.id.pager)).getAdapter().getCount());
		login.findViewById(R.id.tvWhyFB).performClick();
		settle();
		assertTrue(dialog(login, "whyFBDialog").isShowing());

		login.findViewById(R.id.authButton).performClick();
		settle();

		// A returning user finishes the login screen with RESULT_OK instead of starting another
		// activity.
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		User sam = User.GetCurrentUser();
		assertTrue(sam.IsAuthenticated());
		assertFalse(sam.IsNew());
		assertEquals("Northfield College", sam.GetCachedGroups().get(0).GetName());
		// The signed-in user's id appears in the server's token table, showing the login reached
		// the server.
		assertTrue(server.state().getJSONObject("tokens").toString().contains("\"usr-rider-sam\""));
	}

	/** A new Facebook account is sent on to account setup. */
	@Test
	public void newUserGoesToAccountSetup() throws Exception {
		FacebookLoginActivity login = tapFacebookLogin("fb-new", "Nina", "Park");
		nextStarted(login, AccountSetupActivity.class);
		assertEquals("Nina", User.GetCurrentUser().GetFirstName());
		assertTrue(server.findUserByFacebookId("fb-new").optBoolean("is_new"));
	}
}
