/*
 * Turns Urban Airship push broadcasts into app actions, keyed by the numeric mode and type strings
 * carried in the push extras. A received push is mapped to one of the ACTION_* constants and
 * re-sent as a local broadcast with the notification id, object id, mode and type attached, so
 * screens in the app can react. An opened notification instead starts an activity chosen by mode,
 * and by type for chat, in a new task, or the store page when a new version is announced.
 * Registration completion is only logged.
 */
package com.branenix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.urbanairship.UAirship;

public class SobrioPushIntentReceiver extends BroadcastReceiver {

    private static final String TAG = "Sobrio Push Intent Receiver";
    public static final String ACTION_RIDEREVENT = "com.branenix.android.SobrioPushIntentReceiver.ACTION_RIDEREVENT";
    public static final String ACTION_DRIVEREVENT = "com.branenix.android.SobrioPushIntentReceiver.ACTION_DRIVEREVENT";
    public static final String ACTION_NEWCHAT_DRIVER = "com.branenix.android.SobrioPushIntentReceiver.ACTION_NEWCHAT_DRIVER";
    public static final String ACTION_NEWCHAT_RIDER = "com.branenix.android.SobrioPushIntentReceiver.ACTION_NEWCHAT_RIDER";
    public static final String ACTION_UNSPECIFIED = "com.branenix.android.SobrioPushIntentReceiver.ACTION_UNSPECIFIED";

    /**
     * Reuses the Urban Airship key, so the id read from the incoming intent is re-sent under the
     * same name.
     */
    public static final String EXTRA_NOTIFICATIONID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_OBJECTID = "sobrio_objectId";
    public static final String EXTRA_TYPE = "sobrio_type";
    public static final String EXTRA_MODE = "sobrio_mode";

    /**
     * Compared against the parsed sobrio_type extra, which only affects routing when the mode is
     * MODE_CHAT.
     */
    public static final int TYPE_RIDE = 0;
    public static final int TYPE_DRIVE = 1;

    /**
     * Compared against the parsed sobrio_mode extra; MODE_UNSPECIFIED has no case of its own in
     * either switch and takes the default path, as does the -1 left by a failed parse.
     */
    public static final int MODE_UNSPECIFIED = 0;
    public static final int MODE_RIDERHASNEWRIDE = 1;
    public static final int MODE_RIDERACCEPTSOFFER = 2;
    public static final int MODE_DRIVERARRIVED = 3;
    public static final int MODE_RIDERPAID = 4;
    public static final int MODE_CHAT = 5;
    public static final int MODE_NEWPICKUP = 6;

    /**
     * Handled only when a notification is opened; a received push with this mode is broadcast as
     * ACTION_UNSPECIFIED.
     */
    public static final int MODE_NEWVERSION = 9001;

    public SobrioPushIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "Received push notification");

        String action = intent.getAction();

        if (action.contentEquals("com.urbanairship.push.PUSH_RECEIVED")) {

            Log.d(TAG, "Push Received");

            // Defaults to -1 when the push carries no notification id.
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATIONID, -1);

            String objectId = intent.getStringExtra(EXTRA_OBJECTID);
            if (objectId == null)
                objectId = "";

            // The -1 sentinels match no case label, so a push with unreadable values still reaches
            // the fallback branch.
            int type = -1;
            int mode = -1;
            try {
                // Mode is parsed before type, so a bad or missing mode leaves both at -1, while a
                // good mode with a bad type keeps the mode and leaves type at -1; Integer.parseInt
                // also throws NumberFormatException for a null extra, so missing keys land in the
                // catch too.
                mode = Integer.parseInt(intent.getStringExtra(EXTRA_MODE));
                type = Integer.parseInt(intent.getStringExtra(EXTRA_TYPE));
            } catch (NumberFormatException nfe) {
                //Leave vals unspecified
                Log.w(TAG, "Could not get Sobrio mode or type.");
            }

            Log.d(TAG, "Got sobrio push mode: " + mode);
            Log.d(TAG, "Got sobrio push type: " + type);
            Log.d(TAG, "Got sobrio push payload: " + objectId);

            Intent newIntent = null;

            // Example: mode "1" or "3" gives ACTION_RIDEREVENT, mode "2", "4" or "6" gives
            // ACTION_DRIVEREVENT, and mode "5" with type "0" gives ACTION_NEWCHAT_DRIVER.
            switch (mode) {
                case MODE_RIDERHASNEWRIDE:
                case MODE_DRIVERARRIVED:
                    newIntent = new Intent(ACTION_RIDEREVENT);
                    break;

                case MODE_RIDERACCEPTSOFFER:
                case MODE_RIDERPAID:
                case MODE_NEWPICKUP:
                    newIntent = new Intent(ACTION_DRIVEREVENT);
                    break;

                case MODE_CHAT:
                    // A chat with a type other than TYPE_RIDE or TYPE_DRIVE leaves newIntent null
                    // here.
                    switch (type) {
                        case TYPE_RIDE:
                            newIntent = new Intent(ACTION_NEWCHAT_DRIVER);
                            break;
                        case TYPE_DRIVE:
                            newIntent = new Intent(ACTION_NEWCHAT_RIDER);
                            break;
                    }
                    break;
                default:
                    break;
            }

            // Every push that matched no action is still broadcast, so listeners see each one.
            if (newIntent == null)
                newIntent = new Intent(ACTION_UNSPECIFIED);

            if (newIntent != null) {
                newIntent.putExtra(EXTRA_NOTIFICATIONID, notificationId);
                newIntent.putExtra(EXTRA_OBJECTID, objectId);
                // Mode and type go out as ints, not the strings they arrived as, so listeners must
                // read them with getIntExtra.
                newIntent.putExtra(EXTRA_MODE, mode);
                newIntent.putExtra(EXTRA_TYPE, type);

                // The local broadcast stays inside this app's process.
                LocalBroadcastManager.getInstance(UAirship.shared().getApplicationContext()).sendBroadcast(newIntent);
            }

        }

        else if (action.contentEquals("com.urbanairship.push.NOTIFICATION_OPENED")) {

            Log.d(TAG, "Notification opened");

            String objectId = intent.getStringExtra(EXTRA_OBJECTID);
            if (objectId == null)
                objectId = "";

            int type = -1;
            int mode = -1;
            try {
                mode = Integer.parseInt(intent.getStringExtra(EXTRA_MODE));
                type = Integer.parseInt(intent.getStringExtra(EXTRA_TYPE));
            } catch (NumberFormatException nfe) {
                //Leave vals unspecified
                Log.w(TAG, "Could not get Sobrio mode or type.");
            }

            Log.d(TAG, "Got sobrio push mode: " + mode);
            Log.d(TAG, "Got sobrio push type: " + type);
            Log.d(TAG, "Got sobrio push payload: " + objectId);

            Intent startIntent = null;

            switch (mode) {
                case MODE_RIDERHASNEWRIDE:
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context rather than from an activity.
                    startIntent = new Intent(UAirship.shared().getApplicationContext(), RideOfferActivity.class);
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The object id means a drive session id here and a ride id for
                    // MODE_DRIVERARRIVED.
                    startIntent.putExtra("SobrioDriveSessionId", objectId);
                    startIntent.putExtra("RefreshOnStart", true);
                    break;
                case MODE_DRIVERARRIVED:
                    startIntent = new Intent(UAirship.shared().getApplicationContext(), RideArrivedActivity.class);
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.putExtra("SobrioRideId", objectId);
                    startIntent.putExtra("RefreshOnStart", true);
                    break;
                case MODE_RIDERPAID:
                    //no break;
                case MODE_NEWPICKUP:
                    // MODE_RIDERPAID falls through to here, so both modes open the main menu with
                    // a refresh.
                    startIntent = new Intent(UAirship.shared().getApplicationContext(), MainMenuActivity.class);
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.putExtra("RefreshOnStart", true);
                    break;
                case MODE_CHAT:
                    // Only a drive-type chat opens RideOfferActivity; any other type leaves
                    // startIntent null and nothing is started.
                    switch (type) {
                        case TYPE_DRIVE:
                            startIntent = new Intent(UAirship.shared().getApplicationContext(), RideOfferActivity.class);
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startIntent.putExtra("SobrioDriveSessionId", objectId);
                            startIntent.putExtra("RefreshOnStart", true);
                            break;
                    }
                    break;
                case MODE_NEWVERSION:
                    // The market URI opens this package's store listing.
                    startIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.branenix.android"));
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                default:
                    // Also reached for MODE_RIDERACCEPTSOFFER, MODE_UNSPECIFIED and the -1 left by
                    // a failed parse.
                    startIntent = new Intent(UAirship.shared().getApplicationContext(), MainMenuActivity.class);
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.putExtra("RefreshOnStart", true);
                    break;

            }

            // startIntent is null only for a chat whose type is not TYPE_DRIVE.
            if (startIntent != null)
                UAirship.shared().getApplicationContext().startActivity(startIntent);

        }

        else if (action.contentEquals("com.urbanairship.push.REGISTRATION_FINISHED")) {
            Log.d(TAG, "Registration complete.");
        }
    }
}
