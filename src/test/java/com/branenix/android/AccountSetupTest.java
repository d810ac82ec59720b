/*
 * Drives the first-login flow through the screens. The contact-details dialog leads to
 * AgreementActivity. The terms checkbox gates Agree. Agree then shows a campus chooser built from
 * the email's group. The tests check that the chosen data reaches the stub server and which result
 * codes the agreement screen returns for agree, disagree and a failed commit. The shared helper
 * signs Nina in fresh on each call, so one test can run the flow twice.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountSetupTest extends RideTestBase {
	/**
	 * Signs Nina in, fills the first-login dialog with the given email and a fixed phone number,
	 * confirms it, settles, and then starts the AgreementActivity that setup launched next.
	 */
	private AgreementActivity agreementAfterContactDetails(String email) {
		signIn("fb-nina", "Nina", "Park");
		AccountSetupActivity setup = start(AccountSetupActivity.class);
		Dialog first = dialog(setup, "firstLogin");
		((EditText) first.findViewById(R.id.textboxEmail)).setText(email);
		((EditText) first.findViewById(R.id.textboxPhone)).setText("5075550123");
		first.findViewById(R.id.btnFirstLoginOk).performClick();
		settle();
		// nextStarted takes the intent setup fired, so a wrong next screen fails here instead of
		// later.
		return start(nextStarted(setup, AgreementActivity.class), AgreementActivity.class);
	}

	/** Contact details, terms, a leaf campus of the email's group; the user is committed and RESULT_OK returned. */
	@Test
	public void newUserAgreesChoosesCampusAndIsCommitted() throws Exception {
		AgreementActivity agreement = agreementAfterContactDetails("nina@lakeside.example");
		agreement.findViewById(R.id.cbToS).performClick();
		agreement.findViewById(R.id.bAgreementAgree).performClick();
		settle();

		// The chooser appears only after Agree with cbToS ticked.
		ListView campuses = (ListView) dialog(agreement, "chooseGroups").findViewById(R.id.lvDCCampuses);
		// The lakeside email yields two leaf rows, and row 1 is the south campus. The click at
		// position 1 therefore saves grp-lakeside-south as Nina's first group.
		assertEquals(2, campuses.getAdapter().getCount());
		assertEquals("Lakeside University South Campus", texts(campuses.getAdapter().getView(1, null, campuses)));
		campuses.performItemClick(null, 1, 1);
		settle();

		assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
		JSONObject nina = server.findUserByFacebookId("fb-nina");
		assertEquals("nina@lakeside.example", nina.getString("email"));
		assertEquals("5075550123", nina.getString("phone"));
		assertEquals("grp-lakeside-south", nina.getJSONArray("groups").getString(0));
		// The stored user must also have is_new set to false, next to the email and phone typed
		// into the dialog.
		assertEquals(false, nina.getBoolean("is_new"));
	}

	/** Bad input: an invalid email is told and keeps the dialog; unchecked terms show the terms dialog. */
	@Test
	public void invalidEmailAndUncheckedTermsAreRefused() throws Exception {
		signIn("fb-nina", "Nina", "Park");
		AccountSetupActivity setup = start(AccountSetupActivity.class);
		Dialog first = dialog(setup, "firstLogin");
		((EditText) first.findViewById(R.id.textboxEmail)).setText("nina@");
		((EditText) first.findViewById(R.id.textboxPhone)).setText("5075550123");
		first.findViewById(R.id.btnFirstLoginOk).performClick();
		settle();
		// All three checks must hold: the invalid-email toast shows, the dialog stays open, and no
		// next activity is started.
		assertEquals(setup.getString(R.string.toast_invalidEmail), ShadowToast.getTextOfLatestToast());
		assertTrue(first.isShowing());
		assertNull(shadowOf(setup).getNextStartedActivity());

		// A valid email now reaches the agreement screen, but Agree is pressed without first
		// ticking cbToS.
		AgreementActivity agreement = agreementAfterContactDetails("nina@lakeside.example");
		agreement.findViewById(R.id.bAgreementAgree).performClick();
		settle();
		// The terms dialog shows instead, and no campus chooser is opened.
		assertNotNull(dialog(agreement, "tosDialog"));
		assertNull(dialog(agreement, "chooseGroups"));
	}

	/** Disagreeing returns RESULT_CANCELED; a failed commit returns result 1. */
	@Test
	public void disagreeCancelsAndCommitErrorReturnsOne() throws Exception {
		// The email domain does not matter here, because disagreeing returns before any group is
		// chosen. The result is checked right after the click, with no settle().
		AgreementActivity agreement = agreementAfterContactDetails("nina@nowhere.example");
		agreement.findViewById(R.id.bAgreementDisagree).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(agreement).getResultCode());
		assertTrue(agreement.isFinishing());

		// A second agreement screen is started directly. The server is stopped before Agree, so
		// the commit cannot reach it and the screen reports result code 1, not RESULT_OK.
		agreement = start(AgreementActivity.class);
		server.stop();
		agreement.findViewById(R.id.cbToS).performClick();
		agreement.findViewById(R.id.bAgreementAgree).performClick();
		settle();
		assertEquals(1, shadowOf(agreement).getResultCode());
	}
}
