/*
 * Runs the whole first-launch flow under Robolectric by following each screen's started intent to
 * the next activity. Every tap is followed by settle() before the next screen or dialog is looked
 * up, and each screen's visible text is printed. The login stack's result is finally handed back
 * to the main menu through the intent it was started with.
 */
package com.branenix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (README): the app in its host, pointed at the API stand-in, walked by a new
 * user through sign-in, account setup and the terms to the main menu, printing each screen.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends HostTestBase {
	@Test
	public void walkThroughSignInToMainMenu() {
		System.out.println("API stand-in on http://127.0.0.1:" + server.getPort());
		// setup() takes the main menu through create, start and resume; the controller is kept so
		// the activity can be paused and resumed around the result delivery at the end.
		ActivityController<MainMenuActivity> launcher = Robolectric.buildActivity(MainMenuActivity.class).setup();
		settle();
		MainMenuActivity main = launcher.get();
		show(main);

		// The login screen was started for a result, so its IntentForResult is kept; receiveResult
		// needs that same intent to find the matching request.
		ShadowActivity.IntentForResult loginStack = shadowOf(main).getNextStartedActivityForResult();
		FacebookLoginActivity login = start(loginStack.intent, FacebookLoginActivity.class);
		show(login);
		System.out.println("> tap the Facebook login button (stand-in account Alex Rider)");
		login.findViewById(R.id.authButton).performClick();
		settle();

		AccountSetupActivity setup = start(nextStarted(login, AccountSetupActivity.class), AccountSetupActivity.class);
		Dialog first = dialog(setup, "firstLogin");
		show(dialogTitle(setup, "firstLogin"), first);
		System.out.println("> type alex@northfield.example and 5075550123, tap OK");
		((EditText) first.findViewById(R.id.textboxEmail)).setText("alex@northfield.example");
		((EditText) first.findViewById(R.id.textboxPhone)).setText("5075550123");
		first.findViewById(R.id.btnFirstLoginOk).performClick();
		settle();

		AgreementActivity agreement = start(nextStarted(setup, AgreementActivity.class), AgreementActivity.class);
		show(agreement);
		System.out.println("> tick the terms, tap Agree");
		agreement.findViewById(R.id.cbToS).performClick();
		agreement.findViewById(R.id.bAgreementAgree).performClick();
		settle();
		Dialog groups = dialog(agreement, "chooseGroups");
		show("Choose your campus", groups);
		System.out.println("> choose the first campus");
		ListView campuses = (ListView) groups.findViewById(R.id.lvDCCampuses);
		// getChildAt(0) is the first laid-out row, clicked as position 0 with id 0.
		campuses.performItemClick(campuses.getChildAt(0), 0, 0);
		settle();

		System.out.println("> the login stack returns " + (shadowOf(agreement).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : shadowOf(agreement).getResultCode()));
		// Pausing before receiveResult and resuming after follows Android's order, where
		// onActivityResult reaches the caller before its onResume.
		launcher.pause();
		shadowOf(main).receiveResult(loginStack.intent, shadowOf(agreement).getResultCode(), null);
		launcher.resume();
		settle();
		show(main);
	}

	/**
	 * An unknown tag gives null from findFragmentByTag, so getDialog then throws
	 * NullPointerException.
	 */
	private Dialog dialog(Activity activity, String tag) {
		return ((DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/**
	 * Label only, not read from the dialog, e.g. "AccountSetupActivity / firstLogin".
	 */
	private String dialogTitle(Activity activity, String tag) {
		return activity.getClass().getSimpleName() + " / " + tag;
	}

	/**
	 * A showing support action bar's title wins; otherwise the window title is printed.
	 */
	private static void show(Activity activity) {
		android.support.v7.app.ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
		show(bar != null && bar.isShowing() ? bar.getTitle() : activity.getTitle(), activity.getWindow().getDecorView().getRootView());
	}

	private static void show(CharSequence title, Dialog dialog) {
		show(title, dialog.getWindow().getDecorView());
	}

	private static void show(CharSequence title, android.view.View root) {
		System.out.println("== " + title + " ==");
		System.out.println("   " + texts(root));
	}
}
