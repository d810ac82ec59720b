/*
 * Lets a rider review and pay for the current ride, showing the driver's name, the offered price,
 * the chosen card, an optional tip, the fees and the total. The ride comes from the cache or, when
 * absent, is fetched in onResume. onRideRefreshed fills the price fields, and updateCharges
 * recomputes fees and total from the group's payment settings whenever the ride loads or the tip
 * changes. Confirming pays with the selected card and tip. On success a rating dialog appears, and
 * rating or cancelling returns to the main menu with a user refresh and closes this screen.
 */
package com.branenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branenix.android.client.CreditCard;
import com.branenix.android.client.DriverRating;
import com.branenix.android.client.GroupPaymentSettings;
import com.branenix.android.client.IGetCurrentRideListener;
import com.branenix.android.client.IPayForRideListener;
import com.branenix.android.client.IRateDriverListener;
import com.branenix.android.client.Rating;
import com.branenix.android.client.Ride;
import com.branenix.android.client.RideOffer;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

public class PaymentConfirmationActivity extends SobrioActivity implements View.OnClickListener{

	private static final String TAG = "Sobrio Rider Payment Confirmation";
	
	private Button cancel;
	private Button confirm;
	private TextView totalValue;
	private TextView donateText;
	private TextView name;
	private TextView cardText;
	private TextView tipText;
	private TextView feeText;
	private TextView totalText;
	private ImageButton tipRemove;
	private LinearLayout cardInfo;
	
	private User m_currentUser;
	private Ride m_currentRide;
	private RideOffer m_acceptedOffer;
	private CreditCard m_selectedCard;
	/**
	 * Tip in cents; 0 means no tip.
	 */
	private int m_tipValue = 0;
	/**
	 * Price of the accepted offer in cents, charged per passenger in updateCharges.
	 */
	private int m_donationValue = 0;
	private SubmitRatingDialog m_ratingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_payment_confirmation);
		
		m_currentUser = User.GetCurrentUser();
		// May be null when nothing is cached; onResume then fetches the ride.
		m_currentRide = Ride.GetCachedCurrentRide();
		
		setupActionBar();

		name = (TextView) findViewById(R.id.tvPayConfValueTo);
		cardText = (TextView) findViewById(R.id.tvPayCardNum);
		donateText = (TextView) findViewById(R.id.tvPayDonateNum);
		tipText = (TextView) findViewById(R.id.tvPayTipAdd);
		feeText = (TextView) findViewById(R.id.tvPayFeeNum);
		totalText = (TextView) findViewById(R.id.tvPayTotalNum);

		cancel = (Button) findViewById(R.id.bPayCancel);
		confirm = (Button) findViewById(R.id.bPayConfirm);
		tipRemove = (ImageButton) findViewById(R.id.ibPayTipRemove);
		cardInfo = (LinearLayout) findViewById(R.id.llPCCardInfo);
		
		tipRemove.setOnClickListener(this);
		cancel.setOnClickListener(this);
		confirm.setOnClickListener(this);
		cardInfo.setOnClickListener(this);
		tipText.setOnClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		CheckNetwork();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// If the fetch fails, the error is shown and the value fields are left unfilled; the next
		// resume fetches again.
		if (m_currentRide == null && !isFinishing())
		{
			ShowLoadingDialog();
			Ride.GetCurrentRide(null, new IGetCurrentRideListener() {
				@Override
				public void GetCurrentRideComplete(Ride ride, SobrioException exception) {
					DismissLoadingDialog();
					if (exception == null)
					{
						m_currentRide = ride;
						onRideRefreshed();
					}
					else
					{
						HandleError(exception.SetTag("payment ride"));
					}
				}
			});
		}
		else onRideRefreshed();
		
		// Skipped when the activity is closing, so no card is picked for a screen being finished.
		if(!isFinishing())
		{
			int cardListSize = m_currentUser.GetCachedCardsList().size();
			if(cardListSize > 0)
			{
				// The last cached card is used; with no cached cards, m_selectedCard stays null
				// and the card text keeps its layout value.
				m_selectedCard = m_currentUser.GetCachedCardsList().get(cardListSize-1);
				String lastFour = m_selectedCard.GetLastFour();
				cardText.setText("ending in "+lastFour);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llPCCardInfo:
			// onResume runs again on return and reselects the last cached card.
			Intent card = new Intent(this, AddCreditCardActivity.class);
			startActivity(card);
			break;
		case R.id.ibPayTipRemove:
			tipRemove.setVisibility(View.INVISIBLE);
			// Resets the tip to zero and recomputes the total; the next line then replaces
			// setTip's formatted zero with the default tip label.
			setTip(0);
			tipText.setText(R.string.value_tip);
			break;
		case R.id.tvPayTipAdd:
			// The dialog reports the chosen tip in cents, which setTip stores and applies to the
			// total.
			AddTipDialog addTip = new AddTipDialog(new AddTipDialog.AddTipDialogListener() {
				@Override
				public void UseTip(int cents) {
					setTip(cents);
				}
			});
			addTip.show(fm, "addTip");
			break;

		case R.id.bPayCancel:
			finish();
			break;
		case R.id.bPayConfirm:
			// With no ride loaded there is nothing to pay for.
			if (m_currentRide == null) {
				Toast.makeText(this, "Your ride could not be loaded.", Toast.LENGTH_SHORT).show();
				break;
			}
			ShowLoadingDialog("Paying your driver...");
			
			// A negative tip is sent as zero.
			m_currentRide.PayForCurrentRide(new Ride.RidePaymentInfoHolder(m_selectedCard, m_tipValue >= 0 ? m_tipValue : 0), new IPayForRideListener() {

				@Override
				public void PayForRideComplete(Ride ride, SobrioException exception) {
					DismissLoadingDialog();
					if(exception == null)
					{
						// Payment succeeded, so the rating dialog follows.
						promptForRating();
					}
					else 
					{
						Log.e(TAG, "Error paying driver", exception);
						HandleError(exception.SetTag("payment"), "Error paying driver", "We're sorry, there was an error paying your driver. Please try again, you will not be billed twice.", null);
					}
				}
				
			});
			break;
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		// Home finishes the activity but still passes the item on to the superclass handler.
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Stores the tip, shows it formatted and recomputes the total; the remove button is shown for
	 * a nonzero tip and otherwise left as it was.
	 */
	protected void setTip(int cents) {
		
		m_tipValue = cents;
		
		tipText.setText(FormatPriceAsString(cents));

		if (cents != 0) {
			tipRemove.setVisibility(View.VISIBLE);
		}
		
		updateCharges();
	}

	/**
	 * Sends the rating without waiting for its result and goes straight to the main menu; a failed
	 * rating is only logged.
	 */
	final void doRateDriver(Rating.RatingValue ratingValue, String text) {
		m_currentRide.RateDriver(ratingValue, text, new IRateDriverListener() {
			@Override
			public void RateDriverComplete(DriverRating rating, Ride ride, SobrioException exception) {
				if(exception != null){
					Log.e(getTag(), "Error rating driver." ,exception);
				}
			}
		});

		Intent intent = new Intent(this, MainMenuActivity.class);
		// RefreshOnStart false skips the main menu's resume lookup, and RefreshUser true refreshes
		// the user there instead.
		intent.putExtra("RefreshOnStart", false);
		intent.putExtra("RefreshUser", true);
		startActivity(intent);
		Toast.makeText(this, "Thanks for using Sobrio!", Toast.LENGTH_SHORT).show();
		finish();
		m_isRating = false;
	}
	
	boolean m_isRating = false;
	/**
	 * Shows the rating dialog after a successful payment; submitting rates the driver, cancelling
	 * skips the rating, and both paths reopen the main menu and finish this screen.
	 */
	final void promptForRating(){
		
		m_isRating = true;
		m_ratingDialog = new SubmitRatingDialog("Rate your drive.", new SubmitRatingDialog.RatingDialogListener() {
			@Override
			public void SubmitRating(Rating.RatingValue rating, String text) {
				doRateDriver(rating, text);
			}
			@Override
			public void CancelRating() {
				Intent intent = new Intent(PaymentConfirmationActivity.this, MainMenuActivity.class);
				intent.putExtra("RefreshOnStart", false);
				intent.putExtra("RefreshUser", true);
				startActivity(intent);
				Toast.makeText(PaymentConfirmationActivity.this, "Thanks for using Sobrio!", Toast.LENGTH_SHORT).show();
				finish();
				m_isRating = false;
			}
		});
		m_ratingDialog.show(fm, "ratingDriver");
	}

	private void onRideRefreshed()
	{
		if (m_currentRide != null)
		{
			m_acceptedOffer = m_currentRide.GetAcceptedRideOffer();
			// The offer's price becomes the per-passenger donation used by updateCharges.
			m_donationValue = m_acceptedOffer.GetPrice();
			donateText.setText(FormatPriceAsString(m_acceptedOffer.GetPrice()));
			name.setText(m_acceptedOffer.GetDriverUser().GetFirstName()+ " " + m_acceptedOffer.GetDriverUser().GetLastName());
			updateCharges();
		}
	}
	
	/**
	 * Adds the Sobrio fee to the subtotal and then the Balanced fee to that sum, so the second fee
	 * is also charged on the first.
	 */
	private void updateCharges() {
		
		// Without a loaded ride there is nothing to total yet; onRideRefreshed calls this again. If
		// the settings are incomplete, the fee and total text is left unchanged.
		if (m_currentRide == null) {
			return;
		}
		GroupPaymentSettings settings = m_currentRide.GetGroup().GetPaymentSettings();
		
		if(settings.HasCompleteData())
		{
		
			// Subtotal is donation per passenger + tip.
			long subtotal = m_donationValue * m_currentRide.GetPassengers() + m_tipValue;
			
			long amount = subtotal;
			
			// Example: a donation of 500 cents, 2 passengers and a 100-cent tip give a subtotal of
			// 1100. A 0.1 scalar and 30 flat make 1100 + 110 + 30 = 1240. A 0.029 scalar and 30
			// flat then add round(35.96) = 36 and 30, for 1306.
			amount = amount + Math.round(amount * settings.GetSobrioFeeScalar()) + settings.GetSobrioFeeFlat();
			
			amount = amount + Math.round(amount * settings.GetBalancedFeeScalar()) + settings.GetBalancedFeeFlat();
			
			// Fees are everything above the subtotal, so the total equals amount; in the example,
			// fees are 206 and the total is 1306.
			long fees = amount - subtotal;
			
			long total = subtotal + fees;
			
			feeText.setText(FormatPriceAsString(fees));
			totalText.setText(FormatPriceAsString(total));

		}
		
	}

	private void setupActionBar() {
		actionBar.setTitle("Payment Confirmation");

	}

}
