/*
 * Dialog listener that, whichever button is clicked, passes RESULT_CANCELED and null to the
 * activity.
 */
package io.card.payment;

import android.content.DialogInterface;

final class q implements DialogInterface.OnClickListener {
	private CardIOActivity activity;

	q(CardIOActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		CardIOActivity.access$2500(activity, CardIOActivity.RESULT_CANCELED, null);
	}
}
