// Stand-in for card.io's DataEntryActivity: manual entry of a card, built in code. Views (fixed ids):
// NUMBER_ID card number, EXPIRY_ID expiry "MM/YY", CVV_ID security code, ZIP_ID zip, DONE_ID the Done
// button. Done answers RESULT_OK with the CreditCard as CardIOActivity.EXTRA_SCAN_RESULT; a field the
// caller required (number always; expiry, cvv, zip by the EXTRA_REQUIRE_* extras) left empty or an
// expiry that is not valid gets an error instead. Back answers RESULT_CANCELED.
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class DataEntryActivity extends Activity {
	public static final int NUMBER_ID = 0x0CA0001;
	public static final int EXPIRY_ID = 0x0CA0002;
	public static final int CVV_ID = 0x0CA0003;
	public static final int ZIP_ID = 0x0CA0004;
	public static final int DONE_ID = 0x0CA0005;

	private EditText m_number;
	private EditText m_expiry;
	private EditText m_cvv;
	private EditText m_zip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		m_number = addField(layout, NUMBER_ID, "Card number", InputType.TYPE_CLASS_NUMBER);
		m_expiry = addField(layout, EXPIRY_ID, "MM/YY", InputType.TYPE_CLASS_DATETIME);
		m_cvv = addField(layout, CVV_ID, "CVV", InputType.TYPE_CLASS_NUMBER);
		m_zip = addField(layout, ZIP_ID, "Zip", InputType.TYPE_CLASS_TEXT);
		Button done = new Button(this);
		done.setId(DONE_ID);
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		layout.addView(done);
		setContentView(layout);
	}

	private EditText addField(LinearLayout layout, int id, String hint, int inputType) {
		EditText field = new EditText(this);
		field.setId(id);
		field.setHint(hint);
		field.setInputType(inputType);
		layout.addView(field);
		return field;
	}

	private void done() {
		Intent intent = getIntent();
		String number = m_number.getText().toString().replaceAll("[^0-9]", "");
		String[] expiry = m_expiry.getText().toString().trim().split("/");
		int month = 0;
		int year = 0;
		if (expiry.length == 2 && expiry[0].matches("\\d{1,2}") && expiry[1].matches("\\d{2}|\\d{4}")) {
			month = Integer.parseInt(expiry[0]);
			year = Integer.parseInt(expiry[1]);
			if (year < 100) {
				year += 2000;
			}
		}
		CreditCard card = new CreditCard(number, month, year, textOrNull(m_cvv), textOrNull(m_zip));

		// Only emptiness is checked here, while card.io's manual entry also rejects a number that
		// fails the Luhn checksum or has the wrong length for its card type.
		boolean missing = flag(m_number, number.isEmpty());
		missing |= flag(m_expiry, intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false) && !card.isExpiryValid());
		// Any non-empty code passes here, while card.io wants the length its card type uses: four
		// digits for American Express, three for the others.
		missing |= flag(m_cvv, intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false) && card.cvv == null);
		missing |= flag(m_zip, intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_ZIP, false) && card.zip == null);
		if (!missing) {
			setResult(RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
			finish();
		}
	}

	private static String textOrNull(EditText field) {
		String text = field.getText().toString().trim();
		return text.isEmpty() ? null : text;
	}

	private static boolean flag(EditText field, boolean wrong) {
		field.setError(wrong ? "Required" : null);
		return wrong;
	}
}
