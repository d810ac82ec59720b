// Stand-in for card.io's CardIOActivity. With no camera here it goes straight to manual entry through
// the first commit's io.card.payment.o and hands DataEntryActivity's result (EXTRA_SCAN_RESULT) back
// to its caller; started without EXTRA_APP_TOKEN it shows a dialog whose button is io.card.payment.q.
// The short names (a, e, g, j, access$...) are the ones o and q use.
package io.card.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public class CardIOActivity extends Activity {
	public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";
	public static final String EXTRA_APP_TOKEN = "io.card.payment.appToken";
	public static final String EXTRA_REQUIRE_EXPIRY = "io.card.payment.requireExpiry";
	public static final String EXTRA_REQUIRE_CVV = "io.card.payment.requireCVV";
	static final String EXTRA_REQUIRE_ZIP = "io.card.payment.requireZip";

	/** Request code of manual entry. */
	static final int e = 10;
	/** Image of the last card the scanner detected. */
	static Bitmap a;

	/** The camera scanner. */
	CardScanner g;
	/** The card scanned, handed on to manual entry. */
	CreditCard j;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getStringExtra(EXTRA_APP_TOKEN) == null) {
			new AlertDialog.Builder(this)
					.setMessage("This app has no card.io app token.")
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new q(this))
					.show();
			return;
		}
		g = new CardScanner();
		new o(this).run();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == e) {
			access$2500(this, resultCode, data);
		}
	}

	/** Sets the activity's scanned card. */
	static void access$2200(CardIOActivity activity, CreditCard card) {
		activity.j = card;
	}

	/** Finishes the activity with this result. */
	static void access$2500(CardIOActivity activity, int resultCode, Intent data) {
		activity.setResult(resultCode, data);
		activity.finish();
	}
}
