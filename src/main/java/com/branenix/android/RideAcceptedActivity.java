package com.branenix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.branenix.android.client.Car;
import com.branenix.android.client.IGetMessagesAsRiderListener;
import com.branenix.android.client.Ride;
import com.branenix.android.client.RideOffer;
import com.branenix.android.client.SobrioDatabaseManager;
import com.branenix.android.client.SobrioException;
import com.branenix.android.utils.UniqueIds;

import java.text.SimpleDateFormat;

/**
 * A custom activity for displaying a ride request that has been accepted.
 */
public class RideAcceptedActivity 
   extends BaseRideActivity 
   implements View.OnClickListener, LocationSource{
	
	//Debug
	 private static final String TAG = "Sobrio Ride Accepted Activity";
	 
	 //Chat Handling
	 private static final IntentFilter CHAT_FILTER = 
			 new IntentFilter("com.branenix.android.SobrioPushIntentReceiver.ACTION_NEWCHAT_RIDER");
	 
	//Fields
	private RideOffer m_acceptedOffer;
	private GoogleMap mMap;
	private Marker mDriverMarker;
	private OnLocationChangedListener m_mapListener;
	private LocationRequest m_request;
		
	//UI
	private ImageView driverPic;
	private ImageView chatIcon;
	private ImageView carPic;
	private TextView name;
	private TextView thumbsUp;
	private TextView thumbsDown;
	private TextView cost;
	private TextView time;
	private TextView fromLocation;
	private TextView toLocation;
	private TextView carModel;
	private TextView carColor;
	private TextView carYear;
	private RelativeLayout driver;

	//Helpers
	private final SimpleDateFormat m_dateFormat = new SimpleDateFormat("h:mm a");
	private final Uri urlHelp = Uri.parse("http://rideshare.example/about/help#body");
	
	/**
	 * The map calls this after setLocationSource(this) in onCreate. The listener is kept until
	 * deactivate clears it.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		m_mapListener = listener;
	}

	@Override
	public void deactivate() {
		m_mapListener = null;
	}
	
	/**
	 * Location updates requested in onConnected arrive here. Handling is left to the base class.
	 */
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
	}
	
	@Override
	public void onConnected(Bundle dataBundle) {
		super.onConnected(dataBundle);
		// m_request is built only when the Play Services check in onCreate passes. Otherwise it
		// stays null and no updates are requested.
		if(m_request != null){
			m_locClient.requestLocationUpdates(m_request, this);
		}
	}
	
	/**
	 * Inflates the menu items for use in the action bar. The
	 * layout is based on "actionmenu_ride_accepted.xml" in the menu
	 * folder. If there are additional action items required in
	 * this activity, you should add them to this xml.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionmenu_ride_accepted, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Typical responses to action bar buttons are defined here
	 * 1.) Feedback 
	 * 2.) Settings
	 * 3.) Help
	 * 4.) Refresh this activity
	 * 5.) Report a driver
	 * 6.) Cancel a ride
	 * 7.) Show user profile
	 * 8.) Logout the user from current session
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// True marks the item as handled. Refresh and unknown items return false, so they count as
		// not consumed.
		boolean returnVal = true;
		Intent intent;
		switch(item.getItemId()){
			case R.id.action_default_feedback:
				intent = new Intent(this, FeedbackActivity.class);
				startActivity(intent);
				break;
			case R.id.action_default_settings:
				intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;
			case R.id.action_default_help:
				//Go to help link
				intent = new Intent(Intent.ACTION_VIEW, urlHelp);
				startActivity(intent);
				break;
			case R.id.action_ra_refresh:
				Toast.makeText(getApplicationContext(), "Refreshing...", Toast.LENGTH_SHORT).show();
				doRefreshCurrentRide();
				returnVal = false;
				break;
			case R.id.action_ra_report:
				//Report a driver
				DriverReportDialog reportDriver = new DriverReportDialog();
				reportDriver.show(fm, "reportDriver");
				break;
			case R.id.action_ra_cancel:
				//Cancel a ride
				confirmCancelRide();
				break;
			case R.id.action_ra_profile:
				//Show user profile
				ProfileDialog profile = new ProfileDialog(m_currentUser);
				profile.show(fm, "profile");
				break;
			case R.id.action_default_sign_out:
				Logout();
				break;
			default:
				returnVal = false;
		}
		return returnVal;
	}
	
	/**
	 * This activity implements the onClick items for user that have tapped on 
	 * either one of the chat icon or the driver details. Respective actions
	 * will be taken upon different event here.
	 * 
	 * Chat icon will start up the Chat activity to let the rider send 
	 * messages to the driver.
	 * 
	 * Driver details will show a profile dialog of the driver.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
			case R.id.ivRideAcceptedChat:
				// The chat screen's offer is passed through this shared field, not the intent, so
				// it is set before starting ChatActivity.
				s_chatActiveOffer = m_acceptedOffer;
				intent = new Intent(this, ChatActivity.class);
				intent.putExtra("SobrioChatMode", "rider");
				startActivity(intent);
				break;
			case R.id.rlRideAcceptedDriverPic:
				ProfileDialog dialog = new ProfileDialog(m_acceptedOffer.GetDriverUser());
				dialog.show(fm, "driverDialog");
		}
	}
	
	@Override
	public void onBackPressed(){
		// RESULT_BACK is reported to the caller when the user leaves with Back.
		setResult(UniqueIds.RESULT_BACK);
		super.onBackPressed();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time the window regains focus, the marker and camera move to the driver location
		// already held in the offer. Nothing is fetched here.
		if(hasFocus){
			updateDriverLocation();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ride_accepted);

		// m_currentRide is read only after super.onCreate has run.
		m_acceptedOffer = m_currentRide.GetAcceptedRideOffer();
		
		setupActionBar();

		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fRAMap)).getMap();

		// getMap can return null, so all map setup is guarded. With gestures off, only code moves
		// the camera.
		if (mMap != null){

			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mMap.setMyLocationEnabled(false);
			mMap.setLocationSource(this);
			// The camera starts at 0,0 at zoom 16 until a driver location is known.
			CameraUpdate startLoc = CameraUpdateFactory.newLatLngZoom(new LatLng(0.0,0.0), 16);
			
			mMap.moveCamera(startLoc);
			
			UiSettings settings = mMap.getUiSettings();
			settings.setZoomControlsEnabled(false);
			settings.setMyLocationButtonEnabled(false);
			settings.setAllGesturesEnabled(false);	
		}

		if (CheckPlayServices()){

	        m_locClient = new LocationClient(this, this, this);

	        m_request = LocationRequest.create();
	        m_request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	        // Updates are wanted every 5000 ms, but may arrive as often as every 2000 ms.
	        m_request.setInterval(5000);
	        m_request.setFastestInterval(2000);

	        // Note that location updates are only requested if the service is
	        // already connected.
		}
		else {
			Toast.makeText(this, "Current Position Unavailable", Toast.LENGTH_SHORT)
					.show();
		}

		driverPic = (ImageView) this.findViewById(R.id.ivRideAcceptedDriverPic);
		chatIcon = (ImageView) this.findViewById(R.id.ivRideAcceptedChat);
		chatIcon.setOnClickListener(this);
		carPic = (ImageView) this.findViewById(R.id.ivRideAcceptedCarPic);
		name = (TextView) this.findViewById(R.id.tvRideAcceptedName);
		thumbsUp = (TextView) this.findViewById(R.id.tvRideAcceptedThumbsUpStat);
		thumbsDown = (TextView) this.findViewById(R.id.tvRideAcceptedThumbsDownStat);
		cost = (TextView) this.findViewById(R.id.tvRideAcceptedCost);
		time = (TextView) this.findViewById(R.id.tvRideAcceptedPickupTime);
		fromLocation = (TextView) this.findViewById(R.id.tvRideAcceptedFromValue);
		toLocation = (TextView) this.findViewById(R.id.tvRideAcceptedToValue);
		carModel = (TextView) this.findViewById(R.id.tvRideAcceptedCarModelValue);
		carColor = (TextView) this.findViewById(R.id.tvRideAcceptedCarColorValue);
		carYear = (TextView) this.findViewById(R.id.tvRideAcceptedCarYearValue);
		driver = (RelativeLayout) this.findViewById(R.id.rlRideAcceptedDriverPic);
		driver.setOnClickListener(this);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The receiver is registered here and unregistered in onPause, so chat pushes are handled
		// only while this screen is in the foreground.
		LocalBroadcastManager.getInstance(getApplicationContext())
			.registerReceiver(m_chatPushReceiver, CHAT_FILTER);
		if(!isFinishing() && m_currentRide != null){
			Intent activityIntent = getIntent();
			// With RefreshChats set, messages are fetched from the server. Otherwise the icon is
			// redrawn from the count already held.
			boolean refreshChats =  activityIntent.getBooleanExtra("RefreshChats", false);
			if (refreshChats){
				doRefreshChats();
			}
			else{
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
	protected void onStop() {
		// Updates are removed only while the client is connected.
		if(m_locClient != null && m_locClient.isConnected()){
			m_locClient.removeLocationUpdates(this);
		}
		
		// The marker is dropped on stop. updateDriverLocation adds a new one when focus returns.
		if(mDriverMarker != null){
			mDriverMarker.remove();
		}
		
		super.onStop();
	}
	
	
	/**
	 * This method will return the debugging string tag of this activity
	 */
	@Override
	String getTag(){
		return TAG;
	}

	/**
	 * This event method is for when the current ride has been refreshed
	 * This will repopulate all the views according to when the current
	 * ride is refreshed, and it will check it for status changes and events.
	 */
	@Override
	void onCurrentRideRefreshed() {
		// The status check runs first. isFinishing is checked after it, so views are not filled on
		// a screen that is closing.
		inspectStatus(false, true);
		
		if(!isFinishing()){
		
			m_acceptedOffer = m_currentRide.GetAcceptedRideOffer();
			
			if( m_acceptedOffer != null )
			{
				updateDriverLocation();
				ApplyFacebookProfilePictureLarge( m_acceptedOffer.GetDriverUser(),
						driverPic );


				cost.setText(FormatPriceAsString(m_acceptedOffer.GetPrice()));
				time.setText( m_dateFormat.format( m_acceptedOffer.GetPickupTime() ) );
				name.setText(m_acceptedOffer.GetDriverUser().GetFirstName()
						+ " " + m_acceptedOffer.GetDriverUser().GetLastName());
				thumbsUp.setText(String.valueOf( m_acceptedOffer.GetDriverUser().GetDriverPositive() ));
				thumbsDown.setText(String.valueOf( m_acceptedOffer.GetDriverUser().GetDriverNegative() ));
				// The from and to values come from the cached current ride, not from
				// m_currentRide.
				fromLocation.setText(Ride.GetCachedCurrentRide().GetFromPosition());
				toLocation.setText(Ride.GetCachedCurrentRide().GetToPosition());

				Car car = m_acceptedOffer.GetDriveSession().GetCar();
				// The car is optional. When it is null, the car views keep their earlier content.
				if(car != null){
					carModel.setText(car.GetMake() + " " + car.GetModel());
					carColor.setText(car.GetColor());
					carYear.setText(car.GetYear());
					applyCarPhoto(car, carPic);
				}
			}
		}
	}

	/**
	 * Updates the chat icon depending on whether the accepted offer has
	 * unread chats for the rider.
	 */
	private final void onChatsRefreshed()
	{
		// Any positive unread count shows the unread icon. A null offer shows the read icon.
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
					// Only pushes whose object id matches this offer's drive session trigger a
					// chat refresh.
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
		if(m_acceptedOffer != null) {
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
	 * A quick alias for setting the driver marker to the latest location
	 */
	private void updateDriverLocation(){
		// Without an accepted offer, or while finishing, neither the marker nor the camera moves.
		if(m_acceptedOffer != null && !isFinishing()){
			LatLng driverLoc = m_acceptedOffer.GetDriveSession().GetCurrentLoc();
			setDriverMarker(
					driverLoc, 
					m_acceptedOffer.GetDriverUser().GetFirstName());
			
			// The camera re-centres on the driver at zoom 16 on every update; with no map or no
			// driver location yet it stays where it was.
			if (driverLoc != null && mMap != null) {
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(driverLoc, 16);
				mMap.moveCamera(update);
			}
		}
	}

	/**
	 * This is a helper method in setting the latest location of the driver
	 * on the map based on the arguments provided. It will remove the 
	 * previous marker and replace it with the new one.
	 * 
	 * @param driverLocation  The location of the driver
	 * @param driverName  The displayed name on the marker
	 */
	private void setDriverMarker(LatLng driverLocation, String driverName){
		
		// The old marker is always removed first. A null location therefore leaves no marker on
		// the map.
		if(mDriverMarker != null){
			mDriverMarker.remove();
		}
		
		if (driverLocation != null && mMap != null && !isFinishing()) {
			mDriverMarker = mMap.addMarker(new MarkerOptions().position(
							driverLocation).title(driverName).icon(BitmapDescriptorFactory
									.fromResource(R.drawable.marker_driver_location)));
		}
	}

	/**
	 * This is where all the initialization for the action bar styling
	 * is updated in your activity. You may edit the title here and how
	 * the elements are laid out in the action bar items
	 */
	private void setupActionBar(){
		actionBar.setTitle("Your ride");
	}
}
