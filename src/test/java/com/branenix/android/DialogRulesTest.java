/*
 * Checks dialog rules on a DevActivity host. SubmitRatingDialog's thumb taps decide submit or
 * cancel. ChooseGroupDialog lists leaf groups and handles a selected row. After recreate, dialogs
 * built with caller data are gone, while the login intro pages keep their images. Listener calls
 * are recorded in m_heard, so each test compares one ordered string.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;

import com.branenix.android.client.Group;
import com.branenix.android.client.IGetGroupsForEmailListener;
import com.branenix.android.client.Rating;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class DialogRulesTest extends RideTestBase {
	/**
	 * Collects every listener call in order. JUnit makes a new instance per test, so it starts
	 * empty in each test.
	 */
	private final List<String> m_heard = new ArrayList<String>();

	/** Shows a rating dialog, taps the thumbs ("u"/"d") in order, types a message and presses Submit. */
	private void rate(DevActivity host, String taps) {
		new SubmitRatingDialog("Rate Ana", new SubmitRatingDialog.RatingDialogListener() {
			public void SubmitRating(Rating.RatingValue value, String message) {
				m_heard.add(value + ":" + message);
			}

			public void CancelRating() {
				m_heard.add("cancel");
			}
		}).show(host.getSupportFragmentManager(), "ratingDriver");
		settle();
		Dialog rating = dialog(host, "ratingDriver");
		for (char tap : taps.toCharArray()) {
			rating.findViewById(tap == 'u' ? R.id.ibDRDThumbUp : R.id.ibDRDThumbDown).performClick();
		}
		((EditText) rating.findViewById(R.id.tvMessage)).setText("ok");
		((AlertDialog) rating).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** SubmitRatingDialog's thumbs: the last tap wins, a second tap on the chosen thumb clears it, nothing chosen cancels. */
	@Test
	public void ratingThumbStates() {
		DevActivity host = start(DevActivity.class);
		rate(host, "u");
		rate(host, "ud");
		rate(host, "du");
		rate(host, "uu");
		rate(host, "udd");
		rate(host, "");
		// Traced: "u" and "du" end on ThumbsUp, "ud" ends on ThumbsDown. "uu" and "udd" clear the
		// chosen thumb, and "" chooses none, so all three cancel even though "ok" was typed.
		assertEquals("[ThumbsUp:ok, ThumbsDown:ok, ThumbsUp:ok, cancel, cancel, cancel]", m_heard.toString());
	}

	/** ChooseGroupDialog: only leaf groups in order; a tap chooses and closes, a tap on the selected one clears it and stays. */
	@Test
	public void chooseGroupLeavesAndSelection() {
		// The groups combine Sam's cached groups with those found for a lakeside email. Index 1 is
		// then the group whose first subdivision is North Campus.
		final List<Group> groups = new ArrayList<Group>(signInSam().GetCachedGroups());
		Group.GetGroupsForEmail("kim@lakeside.example", new IGetGroupsForEmailListener() {
			public void GetGroupsForEmailComplete(List<Group> found, SobrioException e) {
				groups.addAll(found);
			}
		});
		settle();
		DevActivity host = start(DevActivity.class);
		ChooseGroupDialog.ChooseGroupDialogListener listener = new ChooseGroupDialog.ChooseGroupDialogListener() {
			public void onGroupChosen(Group g) {
				m_heard.add(g.GetName());
			}

			public void onGroupChooseCancel() {
				m_heard.add("cancel");
			}
		};
		Group north = groups.get(1).GetSubdivisions().get(0);
		// North is passed in as the already selected group.
		new ChooseGroupDialog(groups, north, listener).show(host.getSupportFragmentManager(), "chooseGroups");
		settle();
		Dialog choose = dialog(host, "chooseGroups");
		ListView list = (ListView) choose.findViewById(R.id.lvDCCampuses);

		// Only leaf names appear, in this order. Parent groups with subdivisions are not listed.
		assertEquals("Northfield College | Lakeside University North Campus | Lakeside University South Campus", texts(list));
		// Tapping row 1, the selected North row, clears the selection. The dialog stays open and
		// nothing is recorded.
		list.performItemClick(list.getChildAt(1), 1, 1);
		settle();
		assertTrue(choose.isShowing());
		// Tapping South chooses it and closes the dialog, so only South reaches onGroupChosen.
		list.performItemClick(list.getChildAt(2), 2, 2);
		settle();
		assertFalse(choose.isShowing());
		assertEquals("[Lakeside University South Campus]", m_heard.toString());
	}

	/** Re-created screens (rotation, restart): dialogs built with their caller's data close, the login intro pages keep their images. */
	@Test
	public void fragmentsComeBackWhenTheirScreenIsRecreated() {
		User sam = signInSam();
		ActivityController<DevActivity> host = Robolectric.buildActivity(DevActivity.class).setup();
		// Each dialog is built with constructor data and shown under its simple class name as tag,
		// so each can be looked up after recreate.
		DialogFragment[] dialogs = {new GroupPasswordPrompt(null), new SubmitRatingDialog("Rate", null), new ProfileDialog(sam), new AddTipDialog(null),
				new ConfirmationDialog("Leave?", "Sure?", null), new ChooseGroupDialog(sam.GetCachedGroups(), null), new ResendChatDialog(null)};
		for (DialogFragment shown : dialogs) {
			shown.show(host.get().getSupportFragmentManager(), shown.getClass().getSimpleName());
		}
		settle();
		host.recreate();
		settle();
		for (DialogFragment shown : dialogs) {
			// None of the dialogs is found again after recreate.
			assertNull(host.get().getSupportFragmentManager().findFragmentByTag(shown.getClass().getSimpleName()));
		}

		ActivityController<FacebookLoginActivity> login = Robolectric.buildActivity(FacebookLoginActivity.class).setup();
		settle();
		login.recreate();
		settle();
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
		// pages. Page 0 must still show intro_one after recreate.
		ImageView page = (ImageView) login.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		assertEquals(R.raw.intro_one, shadowOf(page.getDrawable()).getCreatedFromResId());
	}
}
