/*
 * Checks that DevActivity logs each fee step on start under its own tag. Its button opens
 * AddTipDialog, and confirming a tip logs a new run.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class DevScreenTest extends RideTestBase {
	/**
	 * Returns the first message logged under the tag. Each run adds one more entry per tag.
	 */
	private static String logged(String tag) {
		return ShadowLog.getLogsForTag(tag).get(0).msg;
	}

	/** The fee steps for 517 cents are logged, ending at 6.45; the button opens AddTipDialog, whose tip logs a new run. */
	@Test
	public void logsFeeStepsAndOpensTipDialog() {
		DevActivity dev = start(DevActivity.class);

		assertEquals("517", logged("Start total:"));
		assertEquals("585.469", logged("After second: "));
		assertEquals("645.3796487", logged("After fourth:"));
		assertEquals("6.45", logged("Current total: "));
		dev.findViewById(R.id.bExecute).performClick();
		settle();
		assertTrue(dialog(dev, "addTip").isShowing());
		((EditText) dialog(dev, "addTip").findViewById(R.id.etAddTip)).setText("2.5");
		confirm(dev, "addTip");
		// A tip of 2.5 adds 250 cents, so the second run starts at 517 + 250 = 767.
		assertEquals("767", ShadowLog.getLogsForTag("Start total:").get(1).msg);
	}
}
