/*
 * Checks the account rules of User and AuthData directly, building objects from JSON text or from
 * an expiry relative to the current time.
 */
package com.branenix.android.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branenix.android.HostTestBase;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

public class AccountRulesTest extends HostTestBase {
	/**
	 * org.json accepts the unquoted keys and single-quoted strings the tests use.
	 */
	private static boolean isNew(String json) throws Exception {
		User user = new User();
		user.SetInternalData(new JSONObject(json));
		return user.IsNew();
	}

	/**
	 * expiresInMillis is added to now, so a negative value gives an expiry already past; the
	 * Facebook id is fixed.
	 */
	private static AuthData auth(String token, long expiresInMillis) {
		return new AuthData(AuthData.AuthType.Facebook, token, "fb-sam", new Date(System.currentTimeMillis() + expiresInMillis));
	}

	/** User.IsNew: new while any profile field is missing or null, or is_new is missing or true. */
	@Test
	public void userIsNew() throws Exception {
		// Left without its closing brace so each case appends phone and is_new; only the first
		// case, with a phone and is_new false, is not new.
		String fields = "{_id:'u1',firstName:'Sam',lastName:'Reyes',email:'sam@northfield.example'";
		assertFalse(isNew(fields + ",phone:'5550100106',is_new:false}"));
		assertTrue(isNew(fields + ",is_new:false}"));
		assertTrue(isNew(fields + ",phone:null,is_new:false}"));
		assertTrue(isNew(fields + ",phone:'5550100106'}"));
		assertTrue(isNew(fields + ",phone:'5550100106',is_new:true}"));
	}

	/** User.IsAuthenticated: needs auth data that is valid, an API token and an open Facebook session. */
	@Test
	public void userIsAuthenticated() throws Exception {
		assertFalse(User.GetCurrentUser().IsAuthenticated());
		User sam = signInSam();
		assertTrue(sam.IsAuthenticated());

		String token = sam.getAccessToken();
		// Each check changes one input and restores it before the next, so a false result comes
		// only from that input.
		sam.setAccessToken("");
		assertFalse(sam.IsAuthenticated());
		sam.setAccessToken(token);
		AuthData valid = sam.GetAuthData();
		sam.SetAuthData(auth("fb-token", -1000));
		assertFalse(sam.IsAuthenticated());
		sam.SetAuthData(valid);
		assertTrue(sam.IsAuthenticated());
		Session.getActiveSession().close();
		assertFalse(sam.IsAuthenticated());
	}

	/** AuthData.IsValidAuthentication: all four keys, a later expiry and a non-empty token. */
	@Test
	public void authDataIsValidAuthentication() throws Exception {
		assertTrue(auth("fb-token", 60000).IsValidAuthentication());
		assertFalse(auth("fb-token", -60000).IsValidAuthentication());
		assertFalse(auth("", 60000).IsValidAuthentication());
		// Round-tripping through toString gives a separate JSONObject, so removing AUTH_ID builds
		// an AuthData missing only that key.
		JSONObject noId = new JSONObject(auth("fb-token", 60000).GetInternalData().toString());
		noId.remove(AuthData.AUTH_ID);
		assertFalse(new AuthData(noId).IsValidAuthentication());
	}
}
