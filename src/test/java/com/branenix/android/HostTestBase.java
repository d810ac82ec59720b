/*
 * Sets up a fresh host for each Robolectric test and gives tests helpers to drive the app.
 * startHost runs before every test: it resets client caches and static state, starts the API
 * server on a free port and points the client at it. It then routes AsyncTasks into a paused
 * executor and gives the device location permissions, an account and a last known position. Tests
 * act through signIn, start, addCard and similar helpers, all of which end in settle(), so
 * background work and main-looper messages are finished before the test asserts. stopHost undoes
 * the Facebook session state and stops the server.
 */
package com.branenix.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenix.android.client.ClientReset;
import com.branenix.android.client.CreditCard;
import com.branenix.android.client.SobrioDatabaseManager;
import com.branenix.android.client.User;
import com.branenix.apistub.ApiServer;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.branenix.android.client.AuthData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The host's part for every test: the API stand-in on a free port, the app pointed at it, the
 * device state the app checks (a Google account, location providers on, a last location, a
 * geocoder that knows the address there), and
 * AsyncTasks run deterministically by settle().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTestBase.HostGeocoder.class)
public abstract class HostTestBase {
	/**
	 * Coordinates of the last known GPS fix set in startHost; HostGeocoder ignores its arguments,
	 * so they do not choose the address it returns.
	 */
	static final double LAT = 44.4583, LNG = -93.1616;

	protected ApiServer server;
	protected Application app;
	/**
	 * Executor that AsyncTasks queue onto once overrideExecutor is called; nothing in it runs
	 * until settle() calls runAll().
	 */
	private PausedExecutorService m_background;

	@Before
	public void startHost() throws Exception {
		// Caches and the static chat offer outlive a test in the same JVM, so they are cleared
		// first to keep one test's data from leaking into the next.
		ClientReset.clearCaches();
		BaseRideActivity.s_chatActiveOffer = null;
		// Port 0 lets the server bind any free port, so it has to start before pointAt can read
		// the real port.
		server = ApiServer.start(0);
		ClientReset.pointAt(server.getPort());
		m_background = new PausedExecutorService();
		// From here on every AsyncTask stays queued until settle(), which makes the order of
		// background results deterministic.
		ShadowPausedAsyncTask.overrideExecutor(m_background);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
		shadowOf(AccountManager.get(app)).addAccount(new Account("rider@northfield.example", "com.google"));
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LNG);
		here.setTime(System.currentTimeMillis());
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@After
	public void stopHost() throws Exception {
		// A test may end without opening a session, so the close only runs when one is active.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.close();
		}
		// Activities of this test are never destroyed: drop their Facebook callbacks so that a
		// later test's sign-in doesn't reach them.
		Field callbacks = Session.class.getDeclaredField("s_callbacks");
		callbacks.setAccessible(true);
		((List<?>) callbacks.get(null)).clear();
		// Stopping the server comes last so the session close above can still reach it.
		server.stop();
	}

	/** Runs queued AsyncTasks and the main looper until both are quiet. */
	protected void settle() {
		Looper main = Looper.getMainLooper();
		// One pass may not be enough: a background task's result is posted to the main looper, and
		// that handler may queue new tasks. So the loop repeats until one pass runs no task and
		// leaves the main looper idle, and gives up after 100 passes.
		for (int i = 0; i < 100; i++) {
			shadowOf(main).idle();
			if (m_background.runAll() == 0 && shadowOf(main).isIdle()) {
				return;
			}
		}
		throw new AssertionError("tasks did not settle");
	}

	/** Signs in through the client as the stand-in's Facebook account (login PUT to the API). */
	protected User signIn(String facebookId, String firstName, String lastName) {
		// The account must be set before openActiveSession, which opens the session for it.
		Session.setStandInAccount(facebookId, firstName, lastName);
		final Session session = Session.openActiveSession();
		final GraphUser[] me = new GraphUser[1];
		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, com.facebook.Response response) {
				me[0] = user;
			}
		});
		// The me-request callback only fills me[0] when settle runs it; without this settle the
		// login call below would get a null user.
		settle();
		SobrioDatabaseManager.GetInstance().LoginToSobrio(AuthData.CreateFromFacebookData(session, me[0]), me[0], session, null);
		// A second settle lets the login request and its callbacks finish, so GetCurrentUser
		// returns the signed-in user.
		settle();
		return User.GetCurrentUser();
	}

	/** The seed's existing Northfield rider. */
	protected User signInSam() {
		return signIn("fb-sam", "Sam", "Reyes");
	}

	protected void addCard(User user) {
		user.AddCreditCard(CreditCard.CreateNewCard("4242424242424242", "2030", "12", "123"), null);
		settle();
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(new Intent(app, cls), cls);
	}

	protected <T extends Activity> T start(Intent intent, Class<T> cls) {
		// setup() drives the activity through create, start and resume; settle then completes any
		// loading those steps queued.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return controller.get();
	}

	/** The activity the given one started last (class check included), or an AssertionError. */
	protected static Intent nextStarted(Activity from, Class<?> expected) {
		// The shadow hands over the next started intent in order. A null intent, an intent without
		// a component (such as a browser view intent) or a different class all fail here.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " but started " + next);
		}
		return next;
	}

	/** Every visible text under the view, joined by " | " (what the screen shows). */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	/**
	 * Walks the tree depth first. A view that is not VISIBLE is skipped together with its whole
	 * subtree. A TextView with empty text counts by its hint instead: empty text with the hint
	 * "Email" adds "Email". Separators go only between entries, never before the first.
	 */
	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				out.append(out.length() > 0 ? " | " : "").append(shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The device's geocoding service: the address at the host's location. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as available so the app takes its geocoding path.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "1 College St");
			address.setAddressLine(1, "Northfield, MN");
			address.setLocality("Northfield");
			address.setPostalCode("55057");
			return Collections.singletonList(address);
		}
	}
}
