/*
 * Opens two activities that carry no logic and checks only that each shows its expected layout: an
 * empty frame for one, the rating row's views for the other.
 */
package com.branenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;

public class PlainScreensTest extends RideTestBase {
	/** PickupStatusActivity shows its blank layout, ProfileRatingItemActivity the rating row. */
	@Test
	public void openWithTheirLayouts() {
		ViewGroup pickup = (ViewGroup) start(PickupStatusActivity.class).findViewById(android.R.id.content);
		assertEquals(1, pickup.getChildCount());
		// The content root has one child, and that child is an empty FrameLayout.
		assertEquals(0, ((FrameLayout) pickup.getChildAt(0)).getChildCount());

		ProfileRatingItemActivity item = start(ProfileRatingItemActivity.class);
		assertNotNull(item.findViewById(R.id.ivPRIcon));
		assertNotNull(item.findViewById(R.id.tvPRName));
		assertNotNull(item.findViewById(R.id.tvPRMessage));
	}
}
