// Stand-in for card.io's camera card scanner, with the short method names the first commit's
// io.card.payment.o calls. There is no camera here, so it never sees a card.
package io.card.payment;

import android.graphics.Bitmap;

final class CardScanner {
	/** Stops scanning: no camera runs, so there is nothing to stop. */
	void c() {
	}

	/** The image of the card detected: none without a camera. */
	Bitmap a() {
		return null;
	}
}
