/*
 * Checks app start with nobody signed in. The database manager and push id must exist before any
 * screen. MainMenuActivity must then start FacebookLoginActivity for a result under
 * REQUEST_LOGINSTACK.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.branenix.android.client.SobrioDatabaseManager;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class AppStartTest extends HostTestBase {
	/** The launcher with nobody signed in opens the login stack. */
	@Test
	public void launcherOpensLoginStackForNobodySignedIn() {
		assertNotNull(SobrioDatabaseManager.GetInstance());
		assertNotNull(PushManager.shared().getAPID());

		MainMenuActivity main = start(MainMenuActivity.class);

		// Because the start is for a result, the request code REQUEST_LOGINSTACK is checked
		// alongside the target class.
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FacebookLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(SobrioActivity.REQUEST_LOGINSTACK, login.requestCode);
	}
}
