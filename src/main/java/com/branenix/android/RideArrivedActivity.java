package com.branenix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.branenix.android.client.Car;
import com.branenix.android.client.IGetMessagesAsRiderListener;
import com.branenix.android.client.Ride;
import com.branenix.android.client.RideOffer;
import com.branenix.android.client.SobrioDatabaseManager;
import com.branenix.android.client.SobrioException;
import com.branenix.android.utils.UniqueIds;

/**
 * A custom activity for displaying a ride whose driver has arrived.
 */
public class RideArrivedActivity 
extends BaseRideActivity 
implements View.OnClickListener
{
	//Debug
	private static final String TAG = "Sobrio Ride Arrived Activity";
	
	//Chat Handling
	private static final IntentFilter CHAT_FILTER = 
			new IntentFilter("com.branenix.android.SobrioPushIntentReceiver.ACTION_NEWCHAT_RIDER");
	
	//Fields
	private RideOffer m_acceptedOffer;
	private GoogleMap mMap;

	//UI
	private Button payDriver;
	private ImageView driverPic;
	private ImageView chatIcon;
	private ImageView carPic;
	private TextView fromLocation;
	private TextView toLocation;
	private TextView carModel;
	private TextView carColor;
	private TextView carYear;
	
	/**
	 * This will move the google map to the last known position of the
	 * location client. If nothing is found, "Position Unavailable" will be
	 * displayed in a toast message.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		super.onConnected(dataBundle);
		// getLastLocation can return nothing. takeToLocation shows a toast when the converted
		// position is null.
		Location loc = m_locClient.getLastLocation();
		LatLng location = convertLocationToLatLng(loc);
		takeToLocation(location);
	}
	
	/**
	 * Typical responses to click events are defined here
	 * 1.) Chat if the user wants to chat with the driver
	 * 2.) Pay driver button to pay the driver according to the ride price
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		
		switch(v.getId())
		{
			case R.id.ivRideArrivedChat:
				// The chat screen's offer is passed through this shared field, so it is set before
				// ChatActivity starts.
				s_chatActiveOffer = m_acceptedOffer;
				intent = new Intent(this, ChatActivity.class);
				intent.putExtra("SobrioChatMode", "rider");
				startActivity(intent);
				break;
				
			case R.id.bRideArrivedPayDriver:
				// This closes the arrived screen and opens payment.
				promptForPayment();
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// RESULT_BACK is reported to the caller when the user leaves with Back.
		setResult(UniqueIds.RESULT_BACK);
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ride_arrived);
		
		setupActionBar();
		
		// m_currentRide is read only after super.onCreate has run.
		m_acceptedOffer = m_currentRide.GetAcceptedRideOffer();
		
		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fRideArrivedMap)).getMap();

		if (mMap != null) {
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			UiSettings settings = mMap.getUiSettings();
			settings.setZoomControlsEnabled(false);
			settings.setAllGesturesEnabled(false);
			settings.setMyLocationButtonEnabled(false);
			// The camera starts at 0,0 at zoom 12 until onConnected moves it to the last known
			// position.
			CameraUpdate startLoc = CameraUpdateFactory.newLatLngZoom(new LatLng(0.0,0.0), 12);
			mMap.moveCamera(startLoc);
		}

		payDriver = (Button) this.findViewById(R.id.bRideArrivedPayDriver);
		driverPic = (ImageView) this.findViewById(R.id.ivRideArrivedDriverPic);
		carPic = (ImageView) this.findViewById(R.id.ivRideArrivedCarPic);
		chatIcon = (ImageView) this.findViewById(R.id.ivRideArrivedChat);
		chatIcon.setOnClickListener(this);
		payDriver.setOnClickListener(this);
		fromLocation = (TextView) this.findViewById(R.id.tvRideArrivedFromValue);
		toLocation = (TextView) this.findViewById(R.id.tvRideArrivedToValue);
		carModel = (TextView) this.findViewById(R.id.tvRideArrivedCarModelValue);
		carColor = (TextView) this.findViewById(R.id.tvRideArrivedCarColorValue);
		carYear = (TextView) this.findViewById(R.id.tvRideArrivedCarYearValue);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered here and unregistered in onPause, so pushes are handled only
		// while this screen is in the foreground.
		LocalBroadcastManager.getInstance(getApplicationContext())
			.registerReceiver(m_chatPushReceiver, CHAT_FILTER);
		if(!isFinishing() && m_currentRide != null){
			Intent activityIntent = getIntent();
			boolean refreshChats =  activityIntent.getBooleanExtra("RefreshChats", false);
			// With RefreshChats set, messages are fetched. Otherwise the icon is redrawn from the
			// count already held.
			if (refreshChats){
				doRefreshChats();
			}
			else {
				onChatsRefreshed();
			}
		}
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(getApplicationContext())
			.unregisterReceiver(m_chatPushReceiver);
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * This method will return the debugging string tag of this activity
	 */
	@Override
	String getTag() {
		return TAG;
	}

	/**
	 * This event method is for when the current ride has been refreshed
	 * This will repopulate all the views according to when the current
	 * ride is refreshed, and it will check it for status changes and events.
	 */
	@Override
	void onCurrentRideRefreshed() {
		// The status check runs before isFinishing is tested, so the views are skipped if the
		// screen is closing.
		inspectStatus(true, false);
		
		if(!isFinishing()){
			m_acceptedOffer = m_currentRide.GetAcceptedRideOffer();
	
			if (m_acceptedOffer != null) {
				ApplyFacebookProfilePictureLarge(m_acceptedOffer.GetDriverUser(),
						driverPic);
	
	
				fromLocation.setText(Ride.GetCachedCurrentRide().GetFromPosition());
				toLocation.setText(Ride.GetCachedCurrentRide().GetToPosition());
	
				Car car = m_acceptedOffer.GetDriveSession().GetCar();
				// The car is optional. When it is null, the car views keep their earlier content.
				if(car!=null){
					carModel.setText(car.GetMake() + " " + car.GetModel());
					carColor.setText(car.GetColor());
					carYear.setText(car.GetYear());
					applyCarPhoto(car, carPic);
				}
			}
		}
	}

	/**
	 * Brings the user to the confirm payment page
	 * {@link PaymentConfirmationActivity} and closes this activity.
	 */
	void promptForPayment() {
		Intent payPage = new Intent(this, PaymentConfirmationActivity.class);
		startActivity(payPage);
		// This activity finishes after starting payment, so Back from payment does not return
		// here.
		finish();
	}
	
	/**
	 * Updates the chat icon depending on whether the accepted offer has
	 * unread chats for the rider.
	 */
	private final void onChatsRefreshed()
	{
		if(m_acceptedOffer != null && m_acceptedOffer.GetRiderUnreadCount() > 0){
			chatIcon.setImageResource(R.drawable.action_chat_unread);
		}
		else{
			chatIcon.setImageResource(R.drawable.action_chat_read);
		}
	}// onChatsRefreshed()
	
	/**
	 * This receiver will be fired when an additional message has been passed to 
	 * the current ride.
	 */
	private final BroadcastReceiver m_chatPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().contentEquals("com.branenix.android.SobrioPushIntentReceiver.ACTION_NEWCHAT_RIDER")){
				int notificationId = intent.getIntExtra("com.urbanairship.push.NOTIFICATION_ID", -1);
				// -1 is the default when the extra is absent. Only positive ids are cancelled.
				if(notificationId > 0){
					m_notificationManager.cancel(notificationId);
				}
	
				//Disregard if it is another drive session's object id
				String chainObjectId = intent.getStringExtra("sobrio_objectId");
				if(m_acceptedOffer != null){
					// Only pushes for this offer's drive session trigger a chat refresh.
					if(chainObjectId.contentEquals(m_acceptedOffer.GetDriveSession().GetObjectId())){
						doRefreshChats();	
					}
				}
			}
		}
	};

	/**
	 * This method is called when chats have to be refreshed. It fetches the
	 * messages of the accepted offer as rider and updates the chat icon
	 * upon completion.
	 */
	private void doRefreshChats()
	{
		if(m_acceptedOffer != null){
			m_currentRide.GetMessagesAsRider(m_acceptedOffer, 
					new IGetMessagesAsRiderListener(){
						@Override
						public void GetMessagesAsRiderComplete(RideOffer offer,
								Ride ride, SobrioException e) {
							// On error the icon is left as it was, and the exception is logged and
							// reported.
							if(e == null){
								onChatsRefreshed();
							}
							else{
								Log.e(TAG, "Error refreshing chats.", e);
								SobrioDatabaseManager.GetInstance().SendErrorReport(e.SetTag("refreshing accepted chats"));
							}
						}
			});		
		}
	}
	
	/**
	 * A helper method to move the map to the provided parameter
	 */
	private void takeToLocation(LatLng location) {
		if (location != null) {
			// A known position is shown at zoom 16. A null one leaves the camera where it was.
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, 16);
			// getMap can return null (see onCreate); then there is no camera to move.
			if (mMap != null) {
				mMap.moveCamera(update);
			}
		}
		else {
			Toast.makeText(this, "Position Unavailable", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * This is where all the initialization for the action bar styling
	 * is updated in your activity. You may edit the title here and how
	 * the elements are laid out in the action bar items
	 */
	private void setupActionBar(){
		actionBar = getSupportActionBar();
		actionBar.setTitle("Driver has arrived");
	}
}
