package com.branenix.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.location.LocationClient;
import com.branenix.android.client.Car;
import com.branenix.android.client.DriverRating;
import com.branenix.android.client.IGetCurrentRideListener;
import com.branenix.android.client.IRateDriverListener;
import com.branenix.android.client.IRefreshObjectListener;
import com.branenix.android.client.IRideCancelListener;
import com.branenix.android.client.Rating;
import com.branenix.android.client.Ride;
import com.branenix.android.client.RideOffer;
import com.branenix.android.client.SobrioDatabaseManager;
import com.branenix.android.client.SobrioDomainObject;
import com.branenix.android.client.SobrioException;
import com.branenix.android.client.User;

/**
 * Base Ride Activity is the base for all activities which deal with current rides.
 */
public abstract class BaseRideActivity extends SobrioActivity {

    /**
     * Cache of the current user (Singleton)
     */
    User m_currentUser;

    /**
     * Cache of the current ride (the most recently edited instance).
     */
    Ride m_currentRide;

    /**
     * The location of the user (cache).
     */
    Location m_currentLocation;

    /**
     * A reference to the cancellation confirmation dialog, used to dismiss the cancellation dialog (if visible) when the activity is left.
     */
    private ConfirmationDialog m_cancelDialog;

    /**
     * A reference to the rating dialog, used to dismiss the rating dialog (if visible) when the activity is left.
     */
    private SubmitRatingDialog m_ratingDialog;

    /**
     * A flag indicating whether the user is currently in the rating procedure.
     * If so, do not force the activity to call for another rating!
     */
    boolean m_isRating = false;

    /**
     * The ride offer of the active chat.
     */
    static RideOffer s_chatActiveOffer;

	/**
	* Reference to the Notification Manager
	*/
	NotificationManager m_notificationManager;

	/**
	* The intent filter for the broadcast receiver.
	*/
	private static IntentFilter s_pushFilter;

    // Handles ride push broadcasts.
    private final BroadcastReceiver m_pushReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Both actions match the ones added to s_pushFilter in onCreate and are handled the
    		// same way.
    		if (intent.getAction().contentEquals("com.branenix.android.SobrioPushIntentReceiver.ACTION_RIDEREVENT") || intent.getAction().contentEquals("com.branenix.android.SobrioPushIntentReceiver.ACTION_UNSPECIFIED")) {
    			Log.d(getTag(), "Responding to push.");
				// -1 is the fallback when the extra is absent, so only a real positive id cancels
				// a notification.
				int notId = intent.getIntExtra("com.urbanairship.push.NOTIFICATION_ID", -1);
				if(notId > 0) {
                    m_notificationManager.cancel(notId);
                }
    			doRefreshCurrentRide();
    		}
    	}
    };

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		// Set the current location.
		m_currentLocation = location;
		// The ride gets a location only when both a location and a ride are known.
		if (m_currentLocation != null && m_currentRide != null) {
			m_currentRide.SetCurrentLoc(convertLocationToLatLng(m_currentLocation));
		}
	}

    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);

        // Grab the last known location.
        m_currentLocation = m_locClient.getLastLocation();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckPlayServices();

        // Init LocationClient for location updates.
        m_locClient = new LocationClient(this, this, this);

		m_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The filter is static and rebuilt on each onCreate. It must exist before onResume
        // registers the receiver.
        s_pushFilter = new IntentFilter();
		s_pushFilter.addAction("com.branenix.android.SobrioPushIntentReceiver.ACTION_UNSPECIFIED");
		s_pushFilter.addAction("com.branenix.android.SobrioPushIntentReceiver.ACTION_RIDEREVENT");

        m_currentUser = User.GetCurrentUser();
    	m_currentRide = Ride.GetCachedCurrentRide();
    }

	@Override
	protected void onStart() {
		super.onStart();

		CheckNetwork();

		CheckGPS();

        m_locClient.connect();
	}

    @Override
    protected void onResume() {
        super.onResume();
	    // Registered here and unregistered in onPause, so pushes refresh the ride only while this
	    // activity is in the foreground.
	    LocalBroadcastManager.getInstance(getApplicationContext())
			    .registerReceiver(m_pushReceiver, s_pushFilter);
		
        CheckUserValidity(m_currentUser, true);


        // Fetch the user's current ride.
        if (m_currentRide == null) {
        	doGetCurrentRide();
        	
        } else {
    		boolean refresh = getIntent().getBooleanExtra("RefreshOnStart", false);
    		if (refresh) {
    			doRefreshCurrentRide();
    		} else {
    			onCurrentRideRefreshed();
    		}
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(getApplicationContext())
		        .unregisterReceiver(m_pushReceiver);
	    super.onPause();
    }

    @Override
    protected void onStop() {
        // Disconnect a client that onStart connected or that is still connecting.
        if(m_locClient.isConnected() || m_locClient.isConnecting()) {
            m_locClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismiss any dialog still showing before the activity goes away.
        if (m_cancelDialog != null && m_cancelDialog.isVisible()) {
            m_cancelDialog.dismiss();
        }
        if (m_ratingDialog != null && m_ratingDialog.isVisible()) {
            m_ratingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Loads the photo of the given car into the given iv.
     * @param car
     * @param iv
     */
    protected final void applyCarPhoto(Car car, ImageView iv) {
        // A null car leaves the view unchanged. A cached image is shown right away and makes the
        // view visible.
        if (car != null) {
            Bitmap carImage = car.GetCachedImage();
            if (carImage != null) {
                iv.setVisibility(View.VISIBLE);
                iv.setImageBitmap(carImage);
            } else {
                car.FetchImage(iv);
            }
        }
    }
    
    /**
     * Inspect the status of the current ride.
     * @param currentlyOnArrived Whether the calling activity is the ride arrived screen
     * @param currentlyOnAccepted Whether the calling activity is the ride accepted screen
     */
    void inspectStatus(boolean currentlyOnArrived, boolean currentlyOnAccepted) {
    	if (m_currentRide == null) {
    		return;
    	}
		Intent nextIntent = null;

    	// The next thing to do depends on what has been chosen.
    	if (m_currentRide.IsComplete()) {
    		// An unrated complete ride sets no nextIntent. The rating dialog callbacks do the
    		// navigation instead.
    		if(!m_currentRide.IsRatedByRider()) {
    			promptForRating();
    		} else {
				nextIntent = new Intent(this, MainMenuActivity.class);
				nextIntent.putExtra("RefreshOnStart", false);
			}
    	} else if (m_currentRide.IsInProgress() && !currentlyOnArrived) {
    		nextIntent = new Intent(this, RideArrivedActivity.class);
    	} else if (m_currentRide.IsConfirmed() && !currentlyOnAccepted && !m_currentRide.IsInProgress()) {
    		nextIntent = new Intent(this, RideAcceptedActivity.class);
    	} else if (m_currentRide.IsDriverCancelled()) {
            // The alert branches leave nextIntent null, so the activity stays open under the
            // alert.
            AlertOut("Ride not available.", "The driver has cancelled your ride.");

    	} else if (m_currentRide.IsDriverReported()) {
    		AlertOut("User reported","Your driver has been reported. Users who receive negative feedback may be subject to account suspension.");

    	} else if (m_currentRide.IsRiderNoShow()) {
    		AlertOut("Ride not available.", "You didn't show up for your ride!");

    	} else if (m_currentRide.IsRiderReported() || m_currentRide.IsExpired()) {
    		AlertOut("Ride not available.","This ride is not available.");
    	} else if (m_currentRide.IsRiderCancelled()) {
			nextIntent = new Intent(this, MainMenuActivity.class);
			nextIntent.putExtra("RefreshOnStart", false);
    	} else if (currentlyOnAccepted && m_currentRide.GetAcceptedRideOffer() == null) {
    		nextIntent = new Intent(this, MainMenuActivity.class);
			nextIntent.putExtra("RefreshOnStart", true);
    	}

		// If no branch picked a destination, the current screen stays.
		if (nextIntent != null) {
			startActivity(nextIntent);
			finish();
		}
    }

    // Show the error message from a failure to refresh.

    void onCurrentRideRefreshFailed(SobrioException e) {
    	Log.e(getTag(), "Error refreshing ride.", e);
        HandleError(e.SetTag("current ride refresh"));
    }

    abstract void onCurrentRideRefreshed();

    // If stored ride isn't found,
    // Attempt to fetch the user's current ride again.
    final void doGetCurrentRide() {
    	ShowLoadingDialog();
    	Ride.GetCurrentRide(null, new IGetCurrentRideListener() {
			@Override
			public void GetCurrentRideComplete(Ride currentRide, SobrioException e) {
				DismissLoadingDialog();
				// This is assigned even on error, so the cached ride may become null here.
				m_currentRide = currentRide;
				if (e == null && m_currentRide != null) {
                    onCurrentRideRefreshed();
                } else if (e == null && m_currentRide == null) {
					Intent toLanding = new Intent(BaseRideActivity.this, MainMenuActivity.class);
					toLanding.putExtra("RefreshOnStart", false);
					startActivity(toLanding);
					finish();
                } else {
					AlertOut("There was an error getting your current ride from the database.");
				}
			}
    	});
    }
    
    // Retrieve from the server any updates to the current trip
    final void doRefreshCurrentRide() {
    	// With no ride there is nothing to refresh, and no callback is ever called.
    	if (m_currentRide != null) {
    		m_currentRide.RefreshAsync(new IRefreshObjectListener() {
				@Override
				public void RefreshComplete(SobrioDomainObject obj, SobrioException e) {
                    if (e == null) {
                        // A result for a ride other than the one now held, per IsReferenceEqual,
                        // is dropped.
                        if (obj.IsReferenceEqual(m_currentRide)) {
                            onCurrentRideRefreshed();
                        }

                    } else {
                        Intent intent = new Intent(BaseRideActivity.this, MainMenuActivity.class);
						intent.putExtra("RefreshOnStart",false);
                        HandleError(e.SetTag("get current ride on baseride"),
                                "Error retrieving ride.",
                                "We're sorry, there was an error retrieving your current ride. Try closing the app and restarting it.",
                                intent);
                    }
				}
    		});
    	}
    }

    // Cancel the current ride.
    final void doCancelRide() {
        ShowLoadingDialog("Cancelling your ride...");
        Ride.CancelCurrentRide(new IRideCancelListener() {

            @Override
            public void RideCancelComplete(SobrioException e) {
                DismissLoadingDialog();
                if (e == null) {
                    // On success the subclass re-inspects the ride state. On failure the ride is
                    // refreshed so the screen matches the server.
                    onCurrentRideRefreshed();
                } else {
                	Toast.makeText(getApplicationContext(), "Could not cancel your ride.", Toast.LENGTH_SHORT).show();
                	Log.e(getTag(), "Error cancelling ride.", e);
					SobrioDatabaseManager.GetInstance().SendErrorReport(e.SetTag("cancelling ride"));
                    doRefreshCurrentRide();
                }
            }
        });
    }

    final void doRateDriver(Rating.RatingValue score, String comment) {
        // This needs a non-null m_currentRide. The rating is sent without waiting: the activity
        // navigates away at once, and a failure is only logged.
        m_currentRide.RateDriver(score, comment, new IRateDriverListener() {
			@Override
			public void RateDriverComplete(DriverRating rating, Ride ride, SobrioException e) {
				if (e != null) {
					Log.e(getTag(), "Error rating driver.", e);
                }
			}
        });

		Intent nextIntent = new Intent(this, MainMenuActivity.class);
		nextIntent.putExtra("RefreshOnStart", false);
		startActivity(nextIntent);
		finish();

        // Cleared last, so no new rating prompt is forced while leaving.
        m_isRating = false;
    }
    
    // Show the dialog for confirming whether to cancel the ride.
    final void confirmCancelRide() {
        m_cancelDialog = new ConfirmationDialog("Cancel ride?", "You have a ride in progress. Are you sure you want to cancel your ride? This will be noted in your profile.", new ConfirmationDialog.ConfirmationDialogListener() {

            @Override
            public void OnYes() {
                doCancelRide();
            }

            @Override
            public void OnNo() {
            }
        });
        m_cancelDialog.show(fm, "cancelRide");
    }

    // Show the dialog for confirming whether to cancel the ride.
    final void confirmRetractRide() {
        m_cancelDialog = new ConfirmationDialog("Cancel ride?", "Are you sure you want to cancel your ride?", new ConfirmationDialog.ConfirmationDialogListener() {

            @Override
            public void OnYes() {
                doCancelRide();
            }

            @Override
            public void OnNo() {
            }
        });
        m_cancelDialog.show(fm, "cancelRide");
    }

    // Launch the rating dialog for a completed ride!
    final void promptForRating() {
        if (m_isRating) {
            return;
        }
        // Set before the dialog shows. Both dialog outcomes clear it again.
        m_isRating = true;
        m_ratingDialog = new SubmitRatingDialog("Rate your drive.", new SubmitRatingDialog.RatingDialogListener() {

            @Override
            public void SubmitRating(Rating.RatingValue score, String comment) {
                doRateDriver(score, comment);
            }

            @Override
			public void CancelRating() {
				Intent nextIntent = new Intent(BaseRideActivity.this, MainMenuActivity.class);
				nextIntent.putExtra("RefreshOnStart", false);
				startActivity(nextIntent);
				finish();

				m_isRating = false;
			}
        });
        m_ratingDialog.show(fm, "ratingDriver");
    }
}
