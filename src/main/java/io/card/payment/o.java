/*
 * When run, this leaves fullscreen mode and starts DataEntryActivity for a result. It forwards the
 * activity's own Intent extras and any pending scan result.
 */
package io.card.payment;

import android.content.Intent;
import android.view.WindowManager;

/**
 * Programmatically launch the DataEntry part of the Activity.
 */
final class o implements Runnable {
	private CardIOActivity activity;

	o(CardIOActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		Intent dataEntry = new Intent(activity, DataEntryActivity.class);

		// Any previous static bitmap that has not already been recycled is recycled before the
		// reference is replaced, so its memory is freed instead of leaking.
		if (activity.g != null) {
			activity.g.c();
			if (CardIOActivity.a != null && !CardIOActivity.a.isRecycled()) {
				CardIOActivity.a.recycle();
			}
			CardIOActivity.a = activity.g.a();
		}

		if (activity.j != null) {
			dataEntry.putExtra("io.card.payment.scanResult", activity.j);
			// reset the activity's scan result
			CardIOActivity.access$2200(activity, null);
		}

		// This runs after the scan-result extra is added, so an extra with the same name in the
		// launching Intent would overwrite it.
		dataEntry.putExtras(activity.getIntent());
		dataEntry.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivityForResult(dataEntry, CardIOActivity.e);
	}
}
