/*
 * Collects a card number, expiry month and year, and security code, optionally prefilled from
 * intent extras. On save it builds a CreditCard and asks the current User to add it. onCreate
 * wires the views and applies the extras. onClick checks that all four fields are filled, shows a
 * loading dialog and starts the asynchronous add. The listener sets RESULT_OK and finishes on
 * success, or hands the tagged exception to HandleError and leaves the screen open.
 */
package com.branenix.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.branenix.android.client.CreditCard;
import com.branenix.android.client.IAddCreditCardListener;
import com.branenix.android.client.PaymentAccount;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

/**
 * Adds a credit card to the current user's account. The "cardNum", "expireNum" ("M/YYYY") and
 * "cvvNum" extras prefill the fields; a saved card returns RESULT_OK.
 */
public class AddCreditCardActivity extends SobrioActivity implements View.OnClickListener {

	private static final String TAG = "Sobrio Add Credit Card Activity";

	private EditText cardNumber;
	private EditText expireMonth;
	private EditText expireYear;
	private EditText securityCode;
	private Button save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_credit_card);

		cardNumber = (EditText) findViewById(R.id.etAddCardNumber);
		expireMonth = (EditText) findViewById(R.id.etAddCardMonth);
		expireYear = (EditText) findViewById(R.id.etAddCardYear);
		securityCode = (EditText) findViewById(R.id.etAddCardCvv);
		save = (Button) findViewById(R.id.bAddCardSave);
		save.setOnClickListener(this);

		// A missing extra gives null, which the text field shows as empty.
		cardNumber.setText(getIntent().getStringExtra("cardNum"));
		securityCode.setText(getIntent().getStringExtra("cvvNum"));
		String expireNum = getIntent().getStringExtra("expireNum");
		if (expireNum != null) {
			// The part before the slash fills the month field and the part after it fills the year
			// field.
			String[] expiry = expireNum.split("/");
			expireMonth.setText(expiry[0]);
			expireYear.setText(expiry[1]);
		}

		setupActionBar();
	}

	@Override
	public void onClick(View v) {
		String number = cardNumber.getText().toString();
		String month = expireMonth.getText().toString();
		String year = expireYear.getText().toString();
		String cvv = securityCode.getText().toString();

		// Only emptiness is checked here, so any non-empty text in the four fields reaches
		// CreateNewCard.
		if (number.isEmpty() || month.isEmpty() || year.isEmpty() || cvv.isEmpty()) {
			Toast.makeText(this, "Please fill in every field.", Toast.LENGTH_SHORT).show();
			return;
		}

		ShowLoadingDialog("Adding your card...");
		// CreateNewCard takes the year before the month, the reverse of the order in which the
		// fields were read above.
		CreditCard card = CreditCard.CreateNewCard(number, year, month, cvv);
		User.GetCurrentUser().AddCreditCard(card, new IAddCreditCardListener() {
			@Override
			public void AddCreditCardComplete(User user, PaymentAccount account, SobrioException e) {
				DismissLoadingDialog();
				if (e == null) {
					// RESULT_OK is set only on success; leaving the screen any other way keeps the
					// default result for the caller.
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					HandleError(e.SetTag("add credit card"));
				}
			}
		});
	}

	@Override
	String getTag() {
		return TAG;
	}

	private void setupActionBar() {
		actionBar.setTitle("Add Card");
	}
}
