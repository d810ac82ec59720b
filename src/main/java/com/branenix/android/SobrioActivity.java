package com.branenix.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.branenix.android.client.ILogoutListener;
import com.branenix.android.client.SobrioClientException;
import com.branenix.android.client.SobrioConnectionException;
import com.branenix.android.client.SobrioDatabaseException;
import com.branenix.android.client.SobrioDatabaseManager;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.SobrioUnauthorizedException;
import com.branenix.android.client.User;
import com.branenix.android.utils.UniqueIds;

/**
 * The purpose of this class is to provide a base layer for all activities for
 * Sobrio to perform common functions, like logging.
 * 
 */
public abstract class SobrioActivity extends ActionBarActivity implements
		LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	
	// Location Variables
	LocationClient m_locClient;
	
	// Connectivity State Variables
	private boolean connected = false;
	/**
	 * The checks write their result into the shared field connected. If a check throws, it returns
	 * whatever the last successful check stored.
	 */
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;
	
	// Connection Variables
	ConnectivityManager connectivityManager;
	NetworkInfo wifiInfo, mobileInfo;
	
	// Tag and Google Play Services Variables
	private static final String TAG = "Sobrio Activity";
	/**
	 * Request code given to the Google Play Services error dialog so its result can be told apart
	 * in onActivityResult.
	 */
	static final int REQUEST_PLAY_SERVICES_RESOLUTION = 9000;
	
	/**
	 * Called once the acknowledgement dialog is closed, whether by its OK button or by cancelling
	 * it.
	 */
	public interface IDialogAcknowledgedListener {
		void DialogAcknowledged();
	}

	// Dialog Variables
	private AlertDialog m_ackDialog;
	private ConfirmationDialog m_confDialog;
	private ProgressDialog m_progressDialog;
	
	ActionBar actionBar;
	
	// Fragment Variables
	FragmentManager fm;
	
	// Login Stack Variables
	
	boolean m_inLoginStack = false;
	/**
	 * Request codes must stay distinct, since onActivityResult branches on them one after another.
	 */
	static final int REQUEST_LOGINSTACK = 7777;
	static final int REQUEST_GROUP = 20;
	static final int REQUEST_CARD = 30;

	/**
	 * Listener for the acknowledgement dialog now showing. It is null whenever that dialog has
	 * been replaced or dismissed.
	 */
	private IDialogAcknowledgedListener m_currListener;
	
	// Notifications
	int rideWaitingNotification = 1;
	
	/**
	 * Handles what happens on location update.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.d(getTag(), "Location Changed!");
	}
	
	/**
	 * Handles case where the client can't connect to Google Play.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.w(getTag(), "Error connecting to location client: "
				+ result.getErrorCode());
		Toast.makeText(getApplicationContext(),
				"Error connecting to location client.", Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Handles case where a connection is successful.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(getTag(), "Connected to location client.");
	}

	/**
	 * Handles case where the system has disconnected.
	 */
	@Override
	public void onDisconnected() {
		Log.d(getTag(), "Disconnected from location client.");
	}
	
	/**
	 * Used to apply a Facebook profile picture to an ImageView. Will attempt to
	 * check the local PD cache first, then fetch it from the network if not.
	 * 
	 * @param iv
	 *            The imageView that the PD will be applied to.
	 * @param user
	 *            The user that the PD will be fetched for from Facebook.
	 */
	public final void ApplyFacebookProfilePictureSmall(User user, ImageView iv) {
		if (user == null || iv == null)
			return;

		// The cached picture is reused whatever size is asked for; only a cache miss picks the
		// small URL template.
		Bitmap tempBM = user.GetCachedProfilePicture();
		if (tempBM != null) {
			iv.setImageBitmap(tempBM);
		} else {
			user.FetchProfilePicture(
					String.format(getString(R.string.url_fbGraphProfileImageSmall), user.GetFacebookId()),
					iv);
		}
	}
	

	public final void ApplyFacebookProfilePictureLarge(User user, ImageView iv) {
		if (user == null || iv == null)
			return;

		Bitmap tempBM = user.GetCachedProfilePicture();
		if (tempBM != null) {
			iv.setImageBitmap(tempBM);
		} else {
			user.FetchProfilePicture(
					String.format(getString(R.string.url_fbGraphProfileImageLarge), user.GetFacebookId()),
					iv);
		}
	}

	/**
	 * Handle all new intents started with the app. Makes sure the alert hooks
	 * are included.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// checkAlertIntent reads getIntent() rather than its argument, so the new intent must be
		// stored first.
		setIntent(intent);

		checkAlertIntent(intent);
	}
	
	/*
	 * Handles the result of activities started from this one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login stack results: RESULT_OK keeps this activity and RESULT_BACK finishes it.
		// RESULT_ERROR reopens the Facebook login with an error alert, and any other code,
		// including cancel, reopens it without one.
		if (requestCode == REQUEST_LOGINSTACK) {
			m_inLoginStack = false;
			if (resultCode == Activity.RESULT_OK) {
				// no need to restart this activity.
				Log.d(getTag(), "Login stack returned successfully.");
			} else if (resultCode == UniqueIds.RESULT_BACK) {
				finish();
			} else {
				Intent intent = new Intent(this, FacebookLoginActivity.class);
				if (resultCode == UniqueIds.RESULT_ERROR) {
					Log.w(getTag(),
							"Login stack returned but not successfully, returning to facebook login page.");
					intent.putExtra("ShowAlert", true);
					intent.putExtra("ShowAlertTitle", "Error saving");
					intent.putExtra("ShowAlertMessage",
							"We're sorry, there was an error saving new user data to the database.");
				}

				m_inLoginStack = true;
				startActivityForResult(intent, REQUEST_LOGINSTACK);
			}
		}
		
		if(requestCode == REQUEST_GROUP && resultCode == Activity.RESULT_OK){
			ShowSimpleAcknowledgementDialog("Thank you for your feedback!", "We'll let you know when we bring Sobrio to your school");
		}
		
		if(requestCode == REQUEST_CARD && resultCode == Activity.RESULT_OK){
			// The card result assumes a RiderSetupFragment tagged "riderFragment" is attached and
			// has a view. Clicking its create row resumes rider creation.
			RiderSetupFragment setupFragment = (RiderSetupFragment)getSupportFragmentManager().findFragmentByTag("riderFragment");
			LinearLayout llRiderSetupRiderCreate = (LinearLayout)setupFragment.getView().findViewById(R.id.llRiderSetupRiderCreate);
			llRiderSetupRiderCreate.performClick();
		}
	}
	
	/**
	 * Saves the fragment manager for this activity for later use for all
	 * sobrio-specific activities.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// fm must be set before CheckNetwork, CheckGPS or ShowConfirmationDialog run, so
		// subclasses have to call super.onCreate first.
		fm = getSupportFragmentManager();

		actionBar = this.getSupportActionBar();
		
		checkAlertIntent(getIntent());
	}
	
	/**
	 * Dismisses any potentially left over dialog boxes, to help prevent window
	 * leaks.
	 */
	@Override
	protected void onDestroy() {
		// Dialogs are closed before the window goes away; closing the acknowledgement dialog also
		// drops its listener.
		DismissLoadingDialog();
		DismissAcknowledgementDialog();
		super.onDestroy();
	}

	/**
	 * Verifies if the user is still valid. If the user is not, it will take
	 * them back to the login screen.
	 * 
	 * @param user
	 */
	protected void CheckUserValidity(User user) {
		// Unlike the two-argument overload, this one always shows the expiry alert and finishes
		// the current activity. The user must not be null.
		if (!user.IsAuthenticated()) {
			Log.i(TAG, "Session expired.");
			Intent fbLoginIntent = new Intent(this, FacebookLoginActivity.class);
			fbLoginIntent.putExtra("ShowAlert", true);
			fbLoginIntent.putExtra("ShowAlertTitle",
					getString(R.string.alertTitle_sessionExpired));
			fbLoginIntent.putExtra("ShowAlertMessage",
					getString(R.string.alert_sessionExpired));

			m_inLoginStack = true;
			startActivityForResult(fbLoginIntent,
					REQUEST_LOGINSTACK);

			finish();
		}
	}
	
	/**
	 * Check for network availability. If not available, a dialog
	 * will be generated and displayed.
	 * 
	 * @return true if network is online or false if offline, in which case
	 * 		   an alert box is displayed to the user
	 */
	protected boolean CheckNetwork()	{
		if (isOnline(getApplicationContext())) {
			return true;
		} else {
			// A dialog will pop up allowing the user to go to network settings.
			NoNetworkDialog dialog = new NoNetworkDialog();
			dialog.show(fm, "noNetwork");
			return false;
		}
	}
	
	/**
	 * Check for GPS availability. If not available, a dialog will be generated
	 * and displayed.
	 * 
	 * @return true if GPS is enabled or false if not enabled, in which case an
	 *         alert box is displayed to the user
	 */
	protected boolean CheckGPS() {
		if (isGPSActive(getApplicationContext())) {
			return true;
		} else {
			// A dialog will pop up allowing the user to go to GPS settings.
			NoGPSDialog dialog = new NoGPSDialog();
			dialog.show(fm, "noGPS");
			return false;
		}
	}
	
	/**
	 * Checks if Google Play Services is available or not.
	 * 
	 * @return true if available or false if not available, in which case an
	 *         error dialog is shown or the activity is finished
	 */
	protected boolean CheckPlayServices() {
		// A recoverable error shows the Play Services dialog; an unsupported device finishes this
		// activity.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			// Ask the user to install google play services
			GooglePlayServicesUtil.getErrorDialog(resultCode, this,
					REQUEST_PLAY_SERVICES_RESOLUTION).show();
			return false;
		} else {
			// Device is not supported. (doesn't support google play services)
			Log.i(getTag(), "This device is not supported.");
			finish();
			return false;
		}
	}
	
	/**
	 * Checks if user has a google account
	 * 
	 * @return true if the user has an account or false if the user does not
	 *         have any google accounts, prompts user to add a google account
	 *         and activity ends
	 */
	protected boolean CheckGoogleAccount() {
		// Check for existence of google account on device
		Account[] googleAccounts = AccountManager.get(this).getAccountsByType(
				"com.google");
		// With no Google account, the add-account settings screen is opened and this activity
		// finishes.
		if (googleAccounts.length <= 0) {
			// The user does not have an account on the device. You cannot log
			// in
			// to Sobrio without one
			Toast.makeText(
					getApplicationContext(),
					"Your device must be linked to a google account to continue.",
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT);
			startActivity(intent);
			finish();
			return false;
		}
		return true;
	}
	
	/**
	 * Verifies if the user is still valid. If the user is not, it will take
	 * them back to the login screen.
	 * 
	 * @param user
	 * @param showMessage
	 * @return true if the user is still authenticated
	 */
	protected boolean CheckUserValidity(User user, boolean showMessage) {
		if (!user.IsAuthenticated()) {
			Log.i(getTag(), "Session expired.");
			Intent fbLoginIntent = new Intent(this, FacebookLoginActivity.class);
			if (showMessage) {
				fbLoginIntent.putExtra("ShowAlert", true);
				fbLoginIntent.putExtra("ShowAlertTitle",
						getString(R.string.alertTitle_sessionExpired));
				fbLoginIntent.putExtra("ShowAlertMessage",
						getString(R.string.alert_sessionExpired));
			}

			m_inLoginStack = true;
			startActivityForResult(fbLoginIntent,
					REQUEST_LOGINSTACK);
			
			return false;
		}

		return true;
	}

	
	/**
	 * Dismisses ride notification
	 */
	protected void RideNotNeeded(boolean cancel) {
		if(cancel)	{
			NotificationManager mNotificationManager = 
		    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    mNotificationManager.cancel("rideWaiting", rideWaitingNotification);
		}
	}
	
	/**
	 * Dismisses the ride waiting notification
	 */
	protected void CancelRide(boolean cancel)	{
		if(cancel)	{
			NotificationManager mNotificationManager = 
				    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				    mNotificationManager.cancel("rideWaiting", rideWaitingNotification);
		}
	}
	
	/**
	 * Override the task in the stack so when the user hits the back button, it
	 * will go back to the MainMenu. Shows a general error alert.
	 */
	protected void AlertOut() {
		AlertOut(getString(R.string.alertTitle_errorGeneric),
				getString(R.string.alert_errorGeneric));
	}

	protected void AlertOut(String alertMessage) {
		AlertOut(getString(R.string.alertTitle_errorGeneric), alertMessage);
	}

	/**
	 * Override the task in the stack so when the user hits the back button, it
	 * will go back to the MainMenu. Shows an error alert.
	 */
	protected void AlertOut(String alertTitle, String alertMessage) {
		AlertOut(alertTitle, alertMessage, MainMenuActivity.class, false);
	}

	/**
	 * The target activity shows the alert from these extras when it is created. Finishing here
	 * keeps Back from returning to this screen.
	 */
	protected void AlertOut(String alertTitle, String alertMessage,
			Class<? extends SobrioActivity> type, boolean refreshOnStart) {
		Log.d(getTag(), "AlertOut");
		Intent mainMenuIntent = new Intent(this, type);
		mainMenuIntent.putExtra("ShowAlert", true);
		mainMenuIntent.putExtra("ShowAlertTitle", alertTitle);
		mainMenuIntent.putExtra("ShowAlertMessage", alertMessage);
		mainMenuIntent.putExtra("RefreshOnStart", refreshOnStart);

		startActivity(mainMenuIntent);
		finish();
	}

	protected void HandleError(final SobrioException exception) {
		HandleError(
				exception,
				"Oops!",
				"We're sorry, something went wrong with Sobrio. If this problem persists please let us know by sending feedback through the app or the website.",
				null);
	}

	/**
	 * Known database or client errors are handled on their own. Anything else shows a dialog, and
	 * the error report is sent only after the user acknowledges it. acknowledgementIntent may be
	 * null, in which case the activity stays open.
	 */
	protected void HandleError(final SobrioException exception, String title, String message, final Intent acknowledgementIntent) {
		boolean handled = false;
		if (exception instanceof SobrioDatabaseException) {
			handled = handleDatabaseError((SobrioDatabaseException)exception);
		} else if (exception instanceof SobrioClientException) {
			handled = handleClientError((SobrioClientException)exception);
		}
				
		if (!handled) {
			ShowSimpleAcknowledgementDialog(title, message, new IDialogAcknowledgedListener() {
				@Override
				public void DialogAcknowledged() {
					SobrioDatabaseManager.GetInstance().SendErrorReport(exception);
					if (acknowledgementIntent != null) {
						startActivity(acknowledgementIntent);
						finish();
					}
				}
			});
		}
	}

	protected void ShowSimpleAcknowledgementDialog(String title, String message) {
		ShowSimpleAcknowledgementDialog(title, message, null);
	}

	/**
	 * The earlier dialog and its listener are cleared before the new listener is stored. Both OK
	 * and cancel reach the same callback.
	 */
	protected void ShowSimpleAcknowledgementDialog(String title, String message, IDialogAcknowledgedListener listener) {
		DismissAcknowledgementDialog();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogAcknowledged();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialogAcknowledged();
			}
		});
		m_ackDialog = builder.create();
		m_currListener = listener;
		m_ackDialog.setTitle(title);
		m_ackDialog.setMessage(message);
		m_ackDialog.show();
	}

	/**
	 * The listener is cleared first so a programmatic dismiss never fires the acknowledgement
	 * callback.
	 */
	protected void DismissAcknowledgementDialog() {
		m_currListener = null;
		if (m_ackDialog != null) {
			m_ackDialog.dismiss();
		}
	}

	protected void ShowConfirmationDialog(String title, String message,
			ConfirmationDialog.ConfirmationDialogListener listener) {
		DismissConfirmationDialog();

		m_confDialog = new ConfirmationDialog(title, message, listener);
		m_confDialog.show(fm, "simpleConfirmationDialog");
	}

	protected void DismissConfirmationDialog() {
		if (m_confDialog != null) {
			m_confDialog.dismiss();
		}
	}

	protected void ShowLoadingDialog() {
		ShowLoadingDialog(getString(R.string.label_loading));
	}

	protected void ShowLoadingDialog(String message) {
		DismissLoadingDialog();
		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setIndeterminate(true);
		
		m_progressDialog.setMessage(message);
		// The user cannot cancel it; only DismissLoadingDialog closes it.
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();
	}
	
	protected void DismissLoadingDialog() {
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
		}
	}
	
	protected void StartIndeterminateLoading() {
		setProgressBarIndeterminateVisibility(true);
	}

	protected void StopIndeterminateLoading() {
		setProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * On success or failure alike, this goes to the main menu and finishes. A failure is reported
	 * there through the alert extras.
	 */
	protected void Logout() {
		ShowLoadingDialog("Logging out...");
		SobrioDatabaseManager.GetInstance().LogoutFromSobrio(
				new ILogoutListener() {
					@Override
					public void LogoutComplete(boolean success, SobrioException e) {
						DismissLoadingDialog();
						Intent intent = new Intent(SobrioActivity.this, MainMenuActivity.class);
						if (success && e == null) {
							intent.putExtra("ShowAlert", false);
						} else {
							intent.putExtra("ShowAlert", true);
							intent.putExtra("ShowAlertTitle", "Error logging out.");
							intent.putExtra("ShowAlertMessage", "Error logging out of Sobrio.");
						}
						
						startActivity(intent);
						finish();
					}
				});
	}
	
	/**
	 * Cents are split into dollars and a two-digit remainder, e.g. 1234 gives "$12.34" and 5 gives
	 * "$0.05". A negative amount puts a sign on both parts, e.g. -150 gives "$-1.-50".
	 */
	protected static String FormatPriceAsString(int priceInCents) {
		int wholeDollars = priceInCents / 100;
		int cents = priceInCents % 100;
		return String.format("$%d.%02d", wholeDollars, cents);
	}
	
	/**
	 * Same format for amounts that need a long.
	 */
	protected static String FormatPriceAsString(long priceInCents) {
		long wholeDollars = priceInCents / 100;
		long cents = priceInCents % 100;
		return String.format("$%d.%02d", wholeDollars, cents);
	}
	
		
	String getTag() {
			return TAG;
	}
	
	static LatLng convertLocationToLatLng(Location location)	{
		return new LatLng(location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * matches() requires the whole input to fit the platform email pattern, not just a part of it.
	 */
	static boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	static boolean isPhoneValid(CharSequence phone) {
		return Patterns.PHONE.matcher(phone).matches();
	}
	
	/**
	 * Returns true when a dialog or a new login has been started. Code 2001 closes the Facebook
	 * session and re-logs in without a message. Code 9001 opens the store listing and finishes.
	 * Other codes show the server's friendly message. Returning false leaves the generic dialog to
	 * the caller.
	 */
	private boolean handleDatabaseError(SobrioDatabaseException e) {
		boolean handled = true;
		if (e.HasErrorData()) {
			int errorCode = e.GetErrorData().GetErrorCode();
			switch (errorCode) {
				case 2001:
					ShowSimpleAcknowledgementDialog(
						"Facebook Error",
						"Your Facebook login session has expired.",
						new IDialogAcknowledgedListener() {
							@Override
							public void DialogAcknowledged() {
								Session session = Session.getActiveSession();
								if (session != null) {
		    	  					session.close();
		    	  					}
		    	  				
		    	  				CheckUserValidity(User.GetCurrentUser(), false);
							}
						});
					break;
				case 9001:
					ShowSimpleAcknowledgementDialog(
						"Sobrio Version Outdated",
						"Your version of Sobrio is outdated, please download the newest version from the Google Play Store.",
						new IDialogAcknowledgedListener() {
							@Override
							public void DialogAcknowledged() {
								Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.branenix.android"));		
					    		startActivity(marketIntent);
					    		finish();
							}
						});
					break;
				default:
					ShowSimpleAcknowledgementDialog("Oops!", e.GetErrorData().GetFriendlyMessage());
					break;
			}
		} else if (e instanceof SobrioUnauthorizedException) {
			Session session = Session.getActiveSession();
			if (session != null) {
	  					session.close();
	  				}
				
			CheckUserValidity(User.GetCurrentUser(), true);
		} else {
			handled = false;
		}
		
		return handled;
	}
	
	private boolean handleClientError(SobrioClientException e) {
		boolean handled = false;
		// Connection errors get only a short toast and are reported at once, without waiting for
		// the user.
		if (e instanceof SobrioConnectionException) {
			handled = true;
			Toast.makeText(getApplicationContext(), "Error connecting", Toast.LENGTH_SHORT).show();
			SobrioDatabaseManager.GetInstance().SendErrorReport(e);
		}
		return handled;
	}
	
	private void checkAlertIntent(Intent intent) {
		// ShowAlert is reset after showing, so an activity recreated from the same intent does not
		// repeat the alert. A null or empty title or message falls back to the generic error text.
		if (getIntent().getBooleanExtra("ShowAlert", false)) {
			String alertTitle = getIntent().getStringExtra("ShowAlertTitle");
			if (alertTitle == null || alertTitle.isEmpty()) {
				alertTitle = getString(R.string.alertTitle_errorGeneric);
			}
			
			String alertMessage = getIntent().getStringExtra("ShowAlertMessage");
			if (alertMessage == null || alertMessage.isEmpty()) {
				alertMessage = getString(R.string.alert_errorGeneric);
			}
			
			ShowSimpleAcknowledgementDialog(alertTitle, alertMessage);
			getIntent().putExtra("ShowAlert", false);
		}
	}
	
	private boolean isOnline(Context con){
        try
        {
            connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // Online requires an active network that is both available and connected.
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                connected = true;
            }
            else {
                connected = false;
            }
    }
        catch(Exception e){
        System.out.println("CheckConnectivity Exception: " + e.getMessage());
        Log.v(getTag(), e.toString());
    }
    return this.connected;
    }
	
	// checks if gps is active on device
	private boolean isGPSActive(Context con) {
		try {
			LocationManager locManager = (LocationManager) con
					.getSystemService(Context.LOCATION_SERVICE);

			gpsEnabled = locManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkEnabled = locManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// Counts as active only when both the GPS and the network location providers are
			// enabled.
			if (gpsEnabled && networkEnabled) {
				connected = true;
			} else {
				connected = false;
			}
		} catch (Exception e) {
			System.out.println("CheckConnectivity Exception: " + e.getMessage());
			Log.v(getTag(), e.toString());
		}
		return this.connected;

	}
	
	private void dialogAcknowledged() {
		// A dialog shown without a listener closes with no callback.
		if (m_currListener != null) {
			m_currListener.DialogAcknowledged();
		}
	}
}
