/*
 * Collects a ride request and publishes it: start and destination text, a pickup delay picked from
 * five labels, and a passenger count from 1 to 6. When the availability check in onCreate passes,
 * a LocationClient is built; onStart connects it and onConnected requests high-accuracy updates.
 * Each fix goes through updateLocation, which feeds the map's location layer, stores pt, recentres
 * the camera and, while the start field is empty, starts a reverse-geocoding task that fills it.
 * The create control runs several checks, then builds and publishes a Ride with this fragment as
 * listener. RidePublishComplete opens the ride status screen on success and reports the error
 * otherwise; onStop and onDetach stop updates and disconnect.
 */
package com.branenix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.branenix.android.client.Group;
import com.branenix.android.client.IRidePublishListener;
import com.branenix.android.client.Ride;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RiderSetupFragment extends Fragment implements View.OnClickListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, LocationSource, IRidePublishListener{

	/**
	 * Set in onCreateView from the child map fragment; may be null, in which case map setup there
	 * is skipped.
	 */
	private GoogleMap mMap;
	
	private User m_currentUser;
	
	/**
	 * Coordinates sent with the ride: the last fix in pt, or (0,0) when no fix has arrived.
	 */
	private LatLng startLoc;
	/**
	 * At most one marker is kept; addMarker removes the previous one, and onStop and onDetach
	 * remove it too.
	 */
	private Marker mMarker;
	/**
	 * Supplied by the map through activate and cleared by deactivate; updateLocation only sets pt
	 * and moves the camera while this is non-null.
	 */
	private LocationSource.OnLocationChangedListener mMapListener;
	private String pickupTime;
	private Group userGroup;
	private String fromLoc;
	private String toLoc;
	private int passengerCount;
	/**
	 * Last fix as a LatLng; stays null until a fix arrives while the map listener is active.
	 */
	LatLng pt;
	
	private EditText mPointA;
	private EditText mPointB;
	
	// Request codes
	static final int REQUEST_CARD = 30;
	
	private LocationClient mLocationClient;
	private LocationRequest mLocationRequest;
	
	LinearLayout passengersInc;
	LinearLayout passengersDec;
	LinearLayout createRider;
	
	ImageButton whenInc;
	ImageButton whenDec;
	
	TextView when;
	TextView passengers;
	
	int whenIndex = 0;
	int passengerNumber = 1;
	String[] times;
	
	int retries = 0;
	boolean connected;
	
	boolean networkEnabled;
	boolean gpsEnabled;
	boolean requestAddress = true;
	
	FragmentManager fm;
	
	ProgressDialog progress;

	/**
	 * The map calls this after setLocationSource(this) with the my-location layer on, so the blue
	 * dot follows fixes forwarded by updateLocation rather than the map's own provider.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mMapListener = listener;
		
	}

	@Override
	public void deactivate() {
		mMapListener = null;
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Fires when GPS receives an update
		if(loc != null){
			updateLocation(loc);
		}
	}

	/**
	 * Only shows a toast; no reconnect is attempted, so pt stays at whatever it held.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Toast.makeText(getActivity(), "Location services encountered a problem.", Toast.LENGTH_LONG).show();
		
	}

	/**
	 * Updates are requested first, then the last known fix is pushed so the map centres at once;
	 * getLastLocation can return null, which updateLocation ignores.
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		// Start updating then retrieve current position
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
		updateLocation(mLocationClient.getLastLocation());
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onClick(View v) {
		
		
		switch(v.getId()){
		
		// The count stays within 1 to 6; the passengerNumber > 1 guard keeps it at 1 even though the
		// decrease control starts clickable.
		case R.id.llRiderSetupPassengersDec:
			if(passengerNumber > 1){
				passengerNumber--;
				passengers.setText(String.valueOf(passengerNumber));
				passengersInc.setClickable(true);
			}
			// Checked after the decrement, so the step that reaches 1 also disables the control.
			if(passengerNumber == 1){
				passengersDec.setClickable(false);
			}
			break;
		case R.id.llRiderSetupPassengersInc:
			if(passengerNumber < 6){
				passengerNumber++;
				passengers.setText(String.valueOf(passengerNumber));
				passengersDec.setClickable(true);
			}
			// Example: at 5 a click gives 6, then this disables the increase control until a
			// decrease re-enables it.
			if(passengerNumber == 6){
				passengersInc.setClickable(false);
			}
			break;
		// whenIndex indexes times and stays within 0 to 4, so the times array needs at least five
		// entries.
		case R.id.ibRiderSetupWhenDec:
			if(whenIndex > 0){
				whenIndex--;
				when.setText(times[whenIndex]);
				whenInc.setVisibility(View.VISIBLE);
			}
			// Stepping down to index 0 hides the decrease arrow; the increase branch shows it
			// again.
			if(whenIndex == 0){
				whenDec.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.ibRiderSetupWhenInc:
			if(whenIndex < 4){
				whenIndex++;
				when.setText(times[whenIndex]);
				whenDec.setVisibility(View.VISIBLE);
			}
			if(whenIndex == 4){
				whenInc.setVisibility(View.INVISIBLE);
			}
			break;
		// Gates run in order: network, then at least one cached card (else the card screen), then
		// both addresses over three trimmed characters (else the info dialog), then at least one
		// group (else an acknowledgement dialog).
		case R.id.llRiderSetupRiderCreate:
			

			// When CheckNetwork returns false this click does nothing here.
			if(((SobrioActivity)getActivity()).CheckNetwork()){
	
				if(m_currentUser.GetCachedCardsList().size() > 0){
					// Check for Address length
					if(isAddressLongEnough(mPointA) && isAddressLongEnough(mPointB)){
											
						//New Ride Offer
						if (m_currentUser.GetCachedGroups().size()>0 ){
							int groupCount	= m_currentUser.GetCachedGroups().size();
							
							// The last cached group is used
							userGroup	= m_currentUser.GetCachedGroups().get(groupCount -1);
							
							// Convert time to minutes from now and append to current time
							pickupTime			= when.getText().toString();
							// Maps the shown label to minutes; any label not matched falls back to
							// 0, so the pickup is now.
							if(pickupTime.contentEquals("now")){
								pickupTime = "0";
							} else if(pickupTime.contentEquals("15 mins")){
								pickupTime = "15";
							} else if(pickupTime.contentEquals("30 mins")){
								pickupTime = "30";
							} else if(pickupTime.contentEquals("45 mins")){
								pickupTime = "45";
							} else if(pickupTime.contentEquals("60 mins")){
								pickupTime = "60";
							} else{
								pickupTime = "0";
							}
							Calendar cal = Calendar.getInstance();
							// Example: "30 mins" gives 30, so pickupDate is thirty minutes after
							// the click.
							cal.add(Calendar.MINUTE, Integer.valueOf(pickupTime));
							Date pickupDate = cal.getTime();
							
							// Get coordinates for start location
							if(pt != null){
								startLoc = pt;
							}
							else{
								startLoc	= new LatLng(0.0, 0.0);
							}
							
							
							fromLoc = mPointA.getText().toString();
							toLoc = mPointB.getText().toString();
							// The passenger text always shows passengerNumber, so parsing it yields the same
							// count.
							passengerCount = Integer.valueOf(passengers.getText().toString());
							
							((SobrioActivity)getActivity()).ShowLoadingDialog();
							Ride newRide	= Ride.CreateNewRide(userGroup, pickupDate, startLoc, fromLoc, toLoc, passengerCount);
							newRide.PublishNewRide(this);
						}else {
							((SobrioActivity)getActivity()).ShowSimpleAcknowledgementDialog("No group selected", "Please select a group before submitting your ride");
							
						}
						
					}
					else{
						RiderSetupInfoDialog infoDialog = new RiderSetupInfoDialog();
						infoDialog.show(fm, "info");
					}
				}
				else{
					// Redirect to add card menu
					Intent addCard = new Intent(getActivity(), AddCreditCardActivity.class);
					// Started from the activity, so the result for REQUEST_CARD goes to the
					// activity's onActivityResult, not to this fragment.
					getActivity().startActivityForResult(addCard, REQUEST_CARD);
				}
			}		
			

			break;		
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		View view = inflater.inflate(R.layout.fragment_rider_setup,container, false);
		
		fm = getActivity().getSupportFragmentManager();
		
		// The map fragment is looked up in the child fragment manager; getMap returns null when
		// the map cannot be shown.
		mMap = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.fRiderSetupMap)).getMap();
		if (mMap != null){
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mMap.setMyLocationEnabled(true);
			mMap.setLocationSource(this);
			
			// Placeholder view at (0,0), zoom 16, until the first fix animates the camera.
			CameraUpdate startCamera	= CameraUpdateFactory.newLatLngZoom(new LatLng(0.0, 0.0), 16);
			mMap.moveCamera(startCamera);
			
			UiSettings mapUI = mMap.getUiSettings();
			mapUI.setZoomControlsEnabled(false);
			mapUI.setMyLocationButtonEnabled(false);
			// With gestures off the user cannot pan or zoom; the camera moves only through
			// takeToLocation.
			mapUI.setAllGesturesEnabled(false);
			
		}
		
		times = getResources().getStringArray(R.array.label_rider_setup_times);
		passengers = (TextView) view.findViewById(R.id.tvRiderSetupPassengersText);
		// Shows the starting count of 1 and the first time label before any click.
		passengers.setText(String.valueOf(passengerNumber));
		when = (TextView) view.findViewById(R.id.tvRiderSetupWhenText);
		when.setText(times[whenIndex]);
		
		passengersDec = (LinearLayout) view.findViewById(R.id.llRiderSetupPassengersDec);
		passengersInc = (LinearLayout) view.findViewById(R.id.llRiderSetupPassengersInc);
		
		passengersDec.setOnClickListener(this);
		passengersInc.setOnClickListener(this);
		
		whenDec = (ImageButton) view.findViewById(R.id.ibRiderSetupWhenDec);
		whenInc = (ImageButton) view.findViewById(R.id.ibRiderSetupWhenInc);
	
		createRider	= (LinearLayout) view.findViewById(R.id.llRiderSetupRiderCreate);
		
		mPointA = (EditText) view.findViewById(R.id.etRiderSetupPointA);
		mPointB = (EditText) view.findViewById(R.id.etRiderSetupPointB);
		
		// Hidden because whenIndex starts at 0; the increase arrow starts visible.
		whenDec.setVisibility(View.INVISIBLE);
		
		
		whenDec.setOnClickListener(this);
		whenInc.setOnClickListener(this);
		createRider.setOnClickListener(this);
		
		return view;
	
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		// Inflates with the activity's MenuInflater rather than the one passed in.
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.actionmenu_rider_setup, menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// If this check fails mLocationClient stays null, so onStart, onStop and onDetach skip
		// location work and pt stays null.
		if(((SobrioActivity)getActivity()).CheckPlayServices())
		{
			mLocationClient	= new LocationClient(getActivity(), this, this);
			mLocationRequest	= LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Updates about every 5000 ms, but none closer than 2000 ms apart.
			mLocationRequest.setInterval(5000);
			mLocationRequest.setFastestInterval(2000);
		}
		else
		{
			Toast.makeText(getActivity(), "Current Position Unavailable", Toast.LENGTH_SHORT).show();
		}
				
		// Get current user
		m_currentUser = User.GetCurrentUser();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		((SobrioActivity)getActivity()).CheckGPS();
		// connect returns at once; onConnected or onConnectionFailed follows later.
		if(mLocationClient != null){
			mLocationClient.connect();
		}
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
	
	@Override 
	public void onStop(){
		// Updates are removed before disconnecting, and only on a connected client.
		if(mLocationClient != null && mLocationClient.isConnected()){
			mLocationClient.removeLocationUpdates(this);
			mLocationClient.disconnect();
		}
		if(mMarker != null){
			mMarker.remove();
		}
		super.onStop();
		
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		
		// Removes the map fragment, found through this fragment's manager, only when it is
		// resumed.
		Fragment f = getFragmentManager().findFragmentById(R.id.fRiderSetupMap);
		if(f != null){
			if(f.isResumed()){
				getFragmentManager().beginTransaction().remove(f).commit();
			}
		}
		// Once onStop has disconnected, isConnected is false and this is skipped.
		if(mLocationClient != null && mLocationClient.isConnected()){
			mLocationClient.removeLocationUpdates(this);
			mLocationClient.disconnect();
		}
		if(mMarker != null){
			mMarker.remove();
		}
	}
	
	/**
	 * Animates to zoom 16 on the point; a null point only shows a toast.
	 */
	private void takeToLocation(LatLng toBeLocationLatLng){
		if(toBeLocationLatLng != null){
			
			CameraUpdate coordinatesCamera	= CameraUpdateFactory.newLatLngZoom(toBeLocationLatLng, 16);
			mMap.animateCamera(coordinatesCamera);
		}
		else{
			Toast.makeText(getActivity(), "Position unavailable", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void addMarker(LatLng position, String title){
		if(mMarker != null){
			mMarker.remove();
		}
		// A null position leaves no marker on the map, although mMarker still refers to the
		// removed one.
		if(position != null){
			mMarker = mMap.addMarker(new MarkerOptions().position(position).title(title));
		}
	}
	
	private void updateLocation(Location loc){
		if(loc != null){
			
			// The map listener, pt and the camera are updated together, so pt stays unset while
			// the map has not activated the source.
			if(mMapListener != null){mMapListener.onLocationChanged(loc);
			pt	= convertLocationToLatLng(loc);
			takeToLocation(pt);
			}
			
			// Each fix that arrives while the start field is empty starts another lookup task.
			if(mPointA.getText().toString().length() == 0){
				getAddress(loc);
			}
		}
	}
	
	private LatLng convertLocationToLatLng(Location location){
		if(location != null){
			return new LatLng(location.getLatitude(), location.getLongitude());
		}
		else{
			return null;
		}
	}
	
	private void getAddress(Location loc){
		// Geocoder.isPresent needs API level 9, so the version check runs first and short-circuits
		// it.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && Geocoder.isPresent() && loc != null){
			(new GetAddressTask(getActivity())).execute(loc);
		}
	}
	
	private boolean isAddressLongEnough(EditText etText){
		// Example: "Main" has 4 characters and passes; "  abc " trims to 3 and fails.
		if(etText.getText().toString().trim().length() > 3){
			return true;
		}
		else{
			return false;
		}
	}
	
	// Asynch task to handle reverse geocoding address lookup
	private class GetAddressTask extends AsyncTask<Location, Void, String>{
		Context mContext;
		public GetAddressTask(Context context) {
			super();
			mContext = context;
		}
		@Override
		protected String doInBackground(Location... params) {
			Geocoder geocoder				= new Geocoder(mContext, Locale.getDefault());
			Location loc						= params[0];
			List<Address> addresses	= null;
			
			try{
				// Asks for at most one result for the fix's latitude and longitude.
				addresses	= geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			}catch(IOException e1){
				// A failed lookup returns an empty string, which leaves the start field empty.
				Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");e1.printStackTrace();
				return "";
			}catch (IllegalArgumentException e2){
				// Error message is built from the rejected coordinates
	            String errorString = "Illegal arguments " + Double.toString(loc.getLatitude()) + " , " + Double.toString(loc.getLongitude()) + " passed to address service";
	            Log.e("LocationSampleActivity", errorString);
	            e2.printStackTrace();
	            return "";
			}
			
			// No result gives an empty string, which leaves the start field empty.
			if(addresses != null && addresses.size() > 0){
				Address address	= addresses.get(0);
				// Example: line "1 Main St", locality "Springfield", postcode "12345" give "1 Main
				// St, Springfield, 12345"; with locality and postcode null it is "1 Main St, "
				// with the trailing separator.
				String addressText	= String.format("%s%s%s", 
						address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) + ", " : "",
						address.getLocality() != null ? address.getLocality() + ", " : "",
						address.getPostalCode() != null ? address.getPostalCode() : "");
				
				return addressText;
			}
			else{
				return "";
			}
		}
		
		@Override
		protected void onPostExecute(String address){
			// Text typed while the lookup ran is kept.
			if(mPointA.getText().toString().length() == 0){
				mPointA.setText(address);
			}
		}
	}

	/**
	 * Called back by PublishNewRide; the loading dialog is dismissed on both success and failure.
	 */
	@Override
	public void RidePublishComplete(Ride ride, SobrioException e) {
		((SobrioActivity)getActivity()).DismissLoadingDialog();
		
		if (e==null){
		
			Intent rideStatusIntent	= new Intent(getActivity(), RideOfferActivity.class);
			// RefreshOnStart false is passed to the ride status screen.
			rideStatusIntent.putExtra("RefreshOnStart", false);
			
			startActivity(rideStatusIntent);
			// Finishing the host activity keeps back navigation from returning to this form after
			// a ride is published.
			getActivity().finish();
			
		}else{
			
			((SobrioActivity)getActivity()).HandleError(e, "Uh-oh", "Something went wrong creating your ride request.", null );
		}
	}
	
}
