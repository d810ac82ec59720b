/*
 * Exercises dialogs and helper classes outside a full ride flow. Most tests host the dialog
 * fragments in DevActivity, show them through show(), and press buttons through press(); both
 * helpers settle afterwards so listener work finishes before asserting. The download test loads a
 * PNG from the source tree through a file URI, so no network is used. It checks the delivered
 * bitmaps, the per-index errors and that callbacks run on the main looper.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.branenix.android.utils.BatchImageUrlDownloaderTask;
import com.branenix.android.utils.ImageDownloaderTask;
import com.branenix.android.utils.SystemHelper;
import com.branenix.android.utils.UniqueIds;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PartsTest extends RideTestBase {
	/**
	 * A file URI to a drawable in the source tree, resolved relative to the working directory the
	 * tests run from.
	 */
	private static final String PNG = new File("src/main/res/drawable/thumbs_up.png").toURI().toString();

	/**
	 * Shows the fragment under a tag, settles so the dialog is created, then fetches it by that
	 * tag.
	 */
	private Dialog show(DevActivity host, android.support.v4.app.DialogFragment part, String tag) {
		part.show(host.getSupportFragmentManager(), tag);
		settle();
		return dialog(host, tag);
	}

	private void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		settle();
	}

	/** The group password prompt keeps a wrong password and closes on the right one; the confirmation dialog answers yes and no. */
	@Test
	public void passwordPromptAndConfirmation() {
		DevActivity host = start(DevActivity.class);
		Dialog prompt = show(host, new GroupPasswordPrompt(new GroupPasswordPrompt.IGroupPasswordPromptListener() {
			public boolean GroupPasswordProvidedCallback(String pw) {
				return pw.equals("lakes1");
			}
		}), "groupPw");
		EditText pw = (EditText) prompt.findViewById(R.id.textBoxGroupPw);
		pw.setText("guess");
		prompt.findViewById(R.id.btnGroupPwPromptOk).performClick();
		// The wrong password shows a toast and leaves the dialog open, because the listener
		// returned false.
		assertEquals("Wrong password, please try again", ShadowToast.getTextOfLatestToast());
		assertTrue(prompt.isShowing());
		pw.setText("lakes1");
		// The keyboard's Done action submits as well as the OK button does.
		pw.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		assertFalse(prompt.isShowing());

		final List<String> answers = new ArrayList<String>();
		ConfirmationDialog.ConfirmationDialogListener listener = new ConfirmationDialog.ConfirmationDialogListener() {
			public void OnYes() {
				answers.add("yes");
			}

			public void OnNo() {
				answers.add("no");
			}
		};
		host.ShowConfirmationDialog("Leave?", "Sure?", listener);
		settle();
		// The same listener is reused for both dialogs; the order [yes, no] shows positive maps to
		// OnYes and negative to OnNo.
		press(dialog(host, "simpleConfirmationDialog"), DialogInterface.BUTTON_POSITIVE);
		host.ShowConfirmationDialog("Leave?", "Sure?", listener);
		settle();
		press(dialog(host, "simpleConfirmationDialog"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[yes, no]", answers.toString());
	}

	/** RideCancelDialog's yes goes to the main menu; RequestGroupDialog's OK closes its screen. */
	@Test
	public void rideCancelAndRequestGroup() {
		DevActivity host = start(DevActivity.class);
		// The positive button starts the main menu and finishes the host activity.
		press(show(host, new RideCancelDialog(), "rideCancel"), DialogInterface.BUTTON_POSITIVE);
		nextStarted(host, MainMenuActivity.class);
		assertTrue(host.isFinishing());

		// A second host is used because the first is already finishing.
		DevActivity other = start(DevActivity.class);
		Dialog request = show(other, new RequestGroupDialog(), "requestGroup");
		assertEquals("Campus requested", shadowOf((AlertDialog) request).getTitle().toString());
		press(request, DialogInterface.BUTTON_POSITIVE);
		assertTrue(other.isFinishing());
	}

	/** Both download tasks decode a served PNG on the main thread's callbacks; a missing file gives null with its error. */
	@Test
	public void downloadTasksDecodeServedImage() {
		ImageView view = new ImageView(app);
		final Bitmap[] single = new Bitmap[1];
		new ImageDownloaderTask(view, new ImageDownloaderTask.ImageDownloadListener() {
			public void GotImage(Bitmap bmp) {
				single[0] = bmp;
			}

			public void Cancelled() {
			}
		}).execute(PNG);
		settle();
		assertNotNull(single[0]);
		assertEquals(single[0], ((BitmapDrawable) view.getDrawable()).getBitmap());

		final List<String> got = new ArrayList<String>();
		final Bitmap[][] finished = new Bitmap[1][];
		new BatchImageUrlDownloaderTask(new BatchImageUrlDownloaderTask.BatchImageDownloadListener() {
			public void GotImage(int idx, Bitmap bmp, Exception e) {
				// Records whether each callback ran on the main looper, not on the background
				// executor.
				boolean main = Looper.myLooper() == Looper.getMainLooper();
				got.add(idx + ":" + (bmp != null) + ":" + (e != null) + ":" + main);
			}

			public void Cancelled() {
			}

			public void Finished(Bitmap[] imgs) {
				finished[0] = imgs;
			}
		}).execute(PNG, PNG + "-missing");
		settle();
		// Each entry is index:bitmap present:error present:main thread. The first URL decodes; the
		// missing file returns no bitmap and carries an exception.
		assertEquals("[0:true:false:true, 1:false:true:true]", got.toString());
		assertNotNull(finished[0][0]);
		// Finished gets one slot per URL, null where the download failed.
		assertNull(finished[0][1]);
	}

	/** SystemHelper reads the app's version and UTC seconds; UniqueIds' alert extras make a screen show the alert. */
	@Test
	public void systemHelperAndUniqueIds() {
		assertEquals("1.0", SystemHelper.GetPackageVersion(app));
		assertEquals("1.0", SystemHelper.GetPackageVersion(app.getPackageManager(), app.getPackageName()));
		// An unknown package name yields an empty string instead of an exception.
		assertEquals("", SystemHelper.GetPackageVersion(app.getPackageManager(), "com.example.absent"));
		// Allows a one-second gap, since the two clocks are read at slightly different moments and
		// both are truncated to seconds.
		assertTrue(Math.abs(SystemHelper.GetUTCTime() - System.currentTimeMillis() / 1000) <= 1);

		// The alert extras on the launch intent are enough for the activity to show an alert on
		// start.
		start(new Intent(app, DevActivity.class).putExtra(UniqueIds.INTENT_SHOWALERT, true)
				.putExtra(UniqueIds.INTENT_ALERTTITLE, "Heads up").putExtra(UniqueIds.INTENT_ALERTMESSAGE, "Campus closed"), DevActivity.class);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Heads up", shadowOf(alert).getTitle().toString());
		assertEquals("Campus closed", shadowOf(alert).getMessage().toString());
	}
}
