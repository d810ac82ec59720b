/*
 * Checks three settings screens. SettingsActivity lists eight rows; edits go through a dialog and
 * are validated, and a valid changed value is committed to the server with a "Settings saved"
 * toast. SettingsActivityIOS uses EditTextPreference rows whose valid edits update the cached user
 * at once but reach the server only when the activity stops. SettingsOld is a set of rows that
 * open pages and dialogs, including a thumbs rating dialog whose state lives in its rateUp and
 * rateDown fields.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.ListView;

import com.branenix.android.client.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends RideTestBase {
	/**
	 * The screen under test; each SettingsActivity test sets it before list() or edit() is used.
	 */
	private SettingsActivity m_settings;

	private ListView list() {
		return (ListView) m_settings.findViewById(R.id.lvSettingsList);
	}

	/** Taps the row, types the value into the edit dialog, saves; returns the dialog shown last. */
	private AlertDialog edit(int row, String value) {
		shadowOf(list()).performItemClick(row);
		// Right after the row tap, the latest alert dialog is the editor for that row.
		AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) editor.findViewById(R.id.etSettingsValue)).setText(value);
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/**
	 * Reads the user straight from the fake server, so assertions see what was committed rather
	 * than what is cached.
	 */
	private JSONObject sam() throws Exception {
		return server.findUserByFacebookId("fb-sam");
	}

	/** 8 rows; a new email is committed and shown in its row. */
	@Test
	public void editedEmailIsCommittedAndShown() throws Exception {
		signInSam();
		m_settings = start(SettingsActivity.class);
		assertEquals(8, list().getAdapter().getCount());

		// Row 3 is the email row.
		edit(3, "sam.reyes@northfield.example");

		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(list()).contains("sam.reyes@northfield.example"));
		assertEquals("sam.reyes@northfield.example", sam().getString("email"));
	}

	/** An invalid email shows a dialog and nothing is saved. */
	@Test
	public void invalidEmailShowsDialogAndSavesNothing() throws Exception {
		signInSam();
		m_settings = start(SettingsActivity.class);

		assertEquals("Invalid email", title(edit(3, "sam at northfield")));
		// After a rejected email, both the server and the cached user keep the old address.
		assertEquals("sam@northfield.example", sam().getString("email"));
		assertEquals("sam@northfield.example", User.GetCurrentUser().GetEmail());
	}

	/** SettingsActivity's validation: blank names and a bad phone get their dialogs; an unchanged value is not committed. */
	@Test
	public void validationBranches() throws Exception {
		signInSam();
		m_settings = start(SettingsActivity.class);

		assertEquals("Invalid first name", title(edit(1, "")));
		// A last name of only spaces is rejected just as an empty one is.
		assertEquals("Invalid last name", title(edit(2, "   ")));
		assertEquals("Invalid phone number", title(edit(4, "call me")));
		// Saving the phone number already stored is not committed.
		edit(4, "5550100106");
		// No toast at all in this test, so none of the rejected edits or the unchanged phone was
		// saved.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("Sam", sam().getString("firstName"));
		assertEquals("Reyes", sam().getString("lastName"));
	}

	/** About/terms rows open their pages; the menu opens feedback and help and signs out. */
	@Test
	public void linksAndMenu() throws Exception {
		signInSam();
		m_settings = start(SettingsActivity.class);

		// Rows 6 and 7 open the about page and the terms page as view intents.
		shadowOf(list()).performItemClick(6);
		assertEquals("http://recovery-app.example/about/#body", shadowOf(m_settings).getNextStartedActivity().getDataString());
		shadowOf(list()).performItemClick(7);
		assertEquals("http://recovery-app.example/about/terms/#body", shadowOf(m_settings).getNextStartedActivity().getDataString());
		shadowOf(m_settings).clickMenuItem(R.id.action_settings_feedback);
		nextStarted(m_settings, FeedbackActivity.class);
		shadowOf(m_settings).clickMenuItem(R.id.action_settings_help);
		assertEquals(Intent.ACTION_VIEW, shadowOf(m_settings).getNextStartedActivity().getAction());

		// Counts the server's tokens before sign-out; signing out must remove exactly one.
		int tokens = server.state().getJSONObject("tokens").length();
		shadowOf(m_settings).clickMenuItem(R.id.action_settings_sign_out);
		settle();
		nextStarted(m_settings, MainMenuActivity.class);
		assertFalse(User.GetCurrentUser().IsAuthenticated());
		assertEquals(tokens - 1, server.state().getJSONObject("tokens").length());
	}

	/** Taps the preference row, types the value into its dialog and presses OK. */
	private void editPreference(SettingsActivityIOS settings, int row, String key, String value) {
		// Tapping the row opens the preference's dialog; its EditText is filled and OK pressed.
		shadowOf(settings.getListView()).performItemClick(row);
		EditTextPreference pref = (EditTextPreference) settings.findPreference(key);
		pref.getEditText().setText(value);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** A valid edit goes to the user and is committed on stop; an empty name is reverted with a dialog. */
	@Test
	public void preferenceEditsCommittedOnStopInvalidReverted() throws Exception {
		signInSam();
		ActivityController<SettingsActivityIOS> controller = Robolectric.buildActivity(SettingsActivityIOS.class).setup();
		SettingsActivityIOS settings = controller.get();

		editPreference(settings, 3, SettingsActivityIOS.KEY_PREF_PROFILE_EMAIL, "sam.r@northfield.example");
		// An empty first name is refused: an "Invalid entry" dialog appears and the preference
		// keeps its old text.
		editPreference(settings, 1, SettingsActivityIOS.KEY_PREF_PROFILE_FIRST_NAME, "");

		assertEquals("Invalid entry", title((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals("Sam", ((EditTextPreference) settings.findPreference(SettingsActivityIOS.KEY_PREF_PROFILE_FIRST_NAME)).getText());
		assertEquals("sam.r@northfield.example", settings.findPreference(SettingsActivityIOS.KEY_PREF_PROFILE_EMAIL).getSummary());
		// The valid email is already on the cached user and in the summary, while the server still
		// has the old one.
		assertEquals("sam.r@northfield.example", User.GetCurrentUser().GetEmail());
		assertEquals("sam@northfield.example", sam().getString("email"));

		// Stopping the activity commits the cached user's changes; settle lets the save finish.
		controller.pause().stop();
		settle();
		assertEquals("sam.r@northfield.example", sam().getString("email"));
		// The refused first name never reached the server.
		assertEquals("Sam", sam().getString("firstName"));
	}

	/** The old settings rows open payment, links, "Coming soon!", feedback and the rating dialog. */
	@Test
	public void oldSettingsRows() {
		SettingsOld old = start(SettingsOld.class);

		old.findViewById(R.id.rlSettingsPayment).performClick();
		// The payment row opens the main menu with its fragment extra set to payment.
		assertEquals("payment", nextStarted(old, MainMenuActivity.class).getStringExtra("fragment"));
		old.findViewById(R.id.rlSettingsDriver).performClick();
		assertEquals("http://rides.example/become-a-driver#body", shadowOf(old).getNextStartedActivity().getDataString());
		old.findViewById(R.id.rlSettingsHelp).performClick();
		assertEquals("http://rides.example/about/help#body", shadowOf(old).getNextStartedActivity().getDataString());
		old.findViewById(R.id.rlSettingsAbout).performClick();
		assertEquals("http://rides.example/about#body", shadowOf(old).getNextStartedActivity().getDataString());
		old.findViewById(R.id.rlSettingsHistory).performClick();
		// The history row shows a "Coming soon!" message dialog.
		assertEquals("Coming soon!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		old.findViewById(R.id.rlSettingsContact).performClick();
		nextStarted(old, FeedbackActivity.class);
		old.findViewById(R.id.rlSTextContainer).performClick();
		// The text container row opens the driver rating dialog.
		assertEquals("Rate your driver", title((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));
	}

	/** SettingsOld's thumbs: up, then down moves the choice, down again clears it; never both; reopened, the first tap selects. */
	@Test
	public void oldSettingsThumbStates() {
		SettingsOld old = start(SettingsOld.class);
		old.findViewById(R.id.rlSTextContainer).performClick();
		AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

		// Down selects down, up moves the choice to up, down moves it back, and down again clears
		// it; at no point are both set.
		rate.findViewById(R.id.ibDRDThumbDown).performClick();
		assertTrue(old.rateDown && !old.rateUp);
		rate.findViewById(R.id.ibDRDThumbUp).performClick();
		assertTrue(old.rateUp && !old.rateDown);
		rate.findViewById(R.id.ibDRDThumbDown).performClick();
		assertTrue(old.rateDown && !old.rateUp);
		rate.findViewById(R.id.ibDRDThumbDown).performClick();
		assertTrue(!old.rateDown && !old.rateUp);
		// Two taps on up: the first selects up, the second clears it.
		rate.findViewById(R.id.ibDRDThumbUp).performClick();
		rate.findViewById(R.id.ibDRDThumbUp).performClick();
		assertTrue(!old.rateDown && !old.rateUp);

		// Up is selected when the dialog is dismissed. After reopening, one tap on up selects it
		// rather than clearing it, so reopening the dialog resets both fields.
		rate.findViewById(R.id.ibDRDThumbUp).performClick();
		rate.dismiss();
		old.findViewById(R.id.rlSTextContainer).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ibDRDThumbUp).performClick();
		assertTrue(old.rateUp && !old.rateDown);
	}
}
