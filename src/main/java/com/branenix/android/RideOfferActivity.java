/*
 * Shows the offers drivers have made on the current ride request and lets the rider accept,
 * decline or chat about each one. onCurrentRideRefreshed overrides a BaseRideActivity hook and is
 * also called after a successful accept or decline. It first runs inspectStatus and then, unless
 * the activity is finishing, refills the adapter from m_currentRide's offers. Accept and decline
 * call the ride asynchronously under a loading dialog. The cancel menu item goes to
 * confirmRetractRide, and chat opens ChatActivity through the shared s_chatActiveOffer field.
 */
package com.branenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branenix.android.client.Car;
import com.branenix.android.client.DriveSession;
import com.branenix.android.client.IAcceptRideListener;
import com.branenix.android.client.IDeclineRideListener;
import com.branenix.android.client.Ride;
import com.branenix.android.client.RideOffer;
import com.branenix.android.client.SobrioException;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Lists the drivers' offers for the current ride request. Accepting one moves on to
 * RideAcceptedActivity through inspectStatus.
 */
public class RideOfferActivity extends BaseRideActivity {

	private static final String TAG = "Sobrio Ride Offer Activity";

	/**
	 * Created in onCreate; each call to onCurrentRideRefreshed replaces its whole contents.
	 */
	private OfferAdapter m_adapter;

	/**
	 * Formats pickup times as hour, minutes and AM or PM, for example 3:05 PM. SimpleDateFormat is
	 * not thread-safe, and here it is used only from getView, which runs on the UI thread.
	 */
	private final SimpleDateFormat m_dateFormat = new SimpleDateFormat("h:mm a");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ride_offer);

		setupActionBar();

		m_adapter = new OfferAdapter();
		ListView offersList = (ListView) findViewById(R.id.lvRideOffers);
		// The waiting text shows while the list has no offers.
		offersList.setEmptyView(findViewById(R.id.tvRideOfferWaiting));
		offersList.setAdapter(m_adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionmenu_ride_offer, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_ro_cancel:
				confirmRetractRide();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	String getTag() {
		return TAG;
	}

	@Override
	void onCurrentRideRefreshed() {
		// The isFinishing check that follows keeps the list from being refilled once inspectStatus
		// has started closing this activity.
		inspectStatus(false, false);

		if (!isFinishing()) {
			// Clearing and re-adding everything rebuilds the rows from scratch, so an offer no
			// longer in the ride's list disappears without any per-item tracking.
			m_adapter.clear();
			List<RideOffer> offers = m_currentRide.GetOffers();
			// The copy is made while holding the offers list's own lock, so code that changes that
			// list under the same lock cannot do so mid-copy.
			synchronized (offers) {
				m_adapter.addAll(offers);
			}
		}
	}

	private void doAcceptOffer(RideOffer offer) {
		ShowLoadingDialog("Accepting offer...");
		// The ride is given the offer's drive session rather than the offer, since an offer has no
		// object id of its own.
		m_currentRide.AcceptOffer(offer.GetDriveSession(), new IAcceptRideListener() {
			@Override
			public void AcceptRideComplete(Ride ride, DriveSession drive, SobrioException e) {
				DismissLoadingDialog();
				// Success runs the normal refresh, so an accepted offer reaches the next screen
				// through inspectStatus rather than through a direct start here.
				if (e == null) {
					onCurrentRideRefreshed();
				} else {
					HandleError(e.SetTag("accept offer"));
				}
			}
		});
	}

	private void doDeclineOffer(RideOffer offer) {
		ShowLoadingDialog("Declining offer...");
		m_currentRide.DeclineOffer(offer.GetDriveSession(), new IDeclineRideListener() {
			@Override
			public void DeclineRideComplete(Ride ride, DriveSession drive, SobrioException e) {
				DismissLoadingDialog();
				if (e == null) {
					onCurrentRideRefreshed();
				} else {
					HandleError(e.SetTag("decline offer"));
				}
			}
		});
	}

	private void openChat(RideOffer offer) {
		// ChatActivity reads the offer from this shared field.
		s_chatActiveOffer = offer;
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("SobrioChatMode", "rider");
		intent.putExtra("RefreshChats", true);
		startActivity(intent);
	}

	/**
	 * One row per offer: driver, price, pickup time, car, and accept, decline and chat buttons.
	 */
	private class OfferAdapter extends ArrayAdapter<RideOffer> {

		public OfferAdapter() {
			super(RideOfferActivity.this, R.layout.list_item_ride_offer);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is. Every text and click listener below is set again on
			// each call, so nothing from the row's previous offer remains.
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.list_item_ride_offer, parent, false);
			}
			// Declared final so the three click listeners below capture the offer at this
			// position.
			final RideOffer offer = getItem(position);

			ApplyFacebookProfilePictureSmall(offer.GetDriverUser(), (ImageView) row.findViewById(R.id.ivROPic));
			((TextView) row.findViewById(R.id.tvROName)).setText(offer.GetDriverUser().GetFirstName()
					+ " " + offer.GetDriverUser().GetLastName());
			((TextView) row.findViewById(R.id.tvROPrice)).setText(FormatPriceAsString(offer.GetPrice()));
			((TextView) row.findViewById(R.id.tvROPickupTime)).setText(m_dateFormat.format(offer.GetPickupTime()));

			// A drive session with no car sets an empty string, which also clears any car text
			// left in a recycled row.
			Car car = offer.GetDriveSession().GetCar();
			((TextView) row.findViewById(R.id.tvROCar)).setText(car != null
					? car.GetColor() + " " + car.GetMake() + " " + car.GetModel() : "");

			Button chat = (Button) row.findViewById(R.id.bROChat);
			// The button label is a format string filled with the rider's unread count, which
			// RideOffer reads as 0 when its data has none.
			chat.setText(getString(R.string.button_ride_offer_chat, offer.GetRiderUnreadCount()));
			chat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openChat(offer);
				}
			});
			row.findViewById(R.id.bROAccept).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doAcceptOffer(offer);
				}
			});
			row.findViewById(R.id.bRODecline).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doDeclineOffer(offer);
				}
			});

			return row;
		}
	}

	private void setupActionBar() {
		actionBar.setTitle("Ride offers");
	}
}
