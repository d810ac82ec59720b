package com.branenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/**
 * Lets the user add a credit card either by scanning it with card.io or by
 * entering it manually.
 */
public class PaymentSetupActivity extends SobrioActivity implements View.OnClickListener {
	private static final String MY_CARDIO_APP_TOKEN = "YOUR_CARDIO_APP_TOKEN"; // card.io app token
	/**
	 * Matched in onActivityResult to tell the scan result apart from other results.
	 */
	private static final int MY_SCAN_REQUEST_CODE = 0; // arbitrary int

	RelativeLayout scan;
	RelativeLayout manual;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_setup);

		scan = (RelativeLayout) findViewById(R.id.rlCardScan);
		manual = (RelativeLayout) findViewById(R.id.rlCardManual);
		
		manual.setOnClickListener(this);
		scan.setOnClickListener(this);
		
		setupActionBar();

	}

	/**
	 * Initializes the top app bar (ActionBar)
	 */
	private void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Payment Setup");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Checked on every start, not only on creation, so returning to this screen checks again.
		CheckNetwork();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up closes this activity and returns to whichever screen started it.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	TextView resultTextView; // Used to display results

	/**
	 * Only the scan returns a result; manual entry is started without one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String resultDisplayStr = null;
		// Bundle to store all the credit card results
		String cardNum = null;
		String expireNum = null;
		String cvvNum = null;
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == MY_SCAN_REQUEST_CODE) {
			// Null data or a missing scan extra is treated as a cancelled scan.
			if (data != null
					&& data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
				// The card's number is passed on whole, so the card can be added as scanned.
				CreditCard scanResult = data
						.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
				// Stores the card number, expiration number and cvv number
				// into a bundle to pass onto the AddCreditCard Activity
				cardNum = scanResult.cardNumber;

				// Expiry stays null unless valid; the month has no leading zero, so month 3 gives
				// "3/" followed by the year.
				if (scanResult.isExpiryValid()) {
					expireNum = scanResult.expiryMonth + "/"
							+ scanResult.expiryYear;
				}

				if (scanResult.cvv != null) {
					cvvNum = scanResult.cvv;
				}

				if (scanResult.zip != null) {
					String zipNum = scanResult.zip;
				}
			} else {
				resultDisplayStr = "Scan was canceled";
			}

			// If the card isn't NULL/ no canceled, pass the results on to the
			// Credit Card Activity
			if (cardNum != null) {
				// A non-null card number is the only condition; expiry and cvv may still be null
				// in the bundle.
				Bundle cardInfoBundle = new Bundle();
				cardInfoBundle.putString("cardNum", cardNum);
				cardInfoBundle.putString("expireNum", expireNum);
				cardInfoBundle.putString("cvvNum", cvvNum);
				
				Intent intent = new Intent(this, AddCreditCardActivity.class);
				intent.putExtras(cardInfoBundle);
				startActivity(intent);
			}
			// Card has been canceled, display a Toast
			else {
				// On cancel the message set above is shown instead of opening the add-card screen.
				Toast toast = Toast.makeText(getApplicationContext(),
						resultDisplayStr, Toast.LENGTH_SHORT);
				toast.show();
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.rlCardScan:
			// Start the scan process
			Intent scanIntent = new Intent(this, CardIOActivity.class);

			// customize these values to suit your needs.
			scanIntent.putExtra(CardIOActivity.EXTRA_APP_TOKEN,
					MY_CARDIO_APP_TOKEN); // required
			// Requiring expiry and cvv makes the scanner ask for both before returning.
			scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true); // default:
																			// false
			scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true); // default:
																		// false
			scanIntent.putExtra("io.card.payment.requireZip",
					false); // default: false

			// The result comes back to onActivityResult under MY_SCAN_REQUEST_CODE.
			startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
			break;

		case R.id.rlCardManual:
			// Takes the user manually add credit card information
			Intent addCardManual = new Intent(this, AddCreditCardActivity.class);
			startActivity(addCardManual);
			break;
		}
	}
	
	
}
