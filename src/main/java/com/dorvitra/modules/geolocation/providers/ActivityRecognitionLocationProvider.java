/*
 * Records GPS fixes through LocationManager and activity recognition results through Play
 * services, keeping the latest results in the inherited activities and lastActivity fields.
 * startRecording registers the broadcast receiver, builds the PendingIntent that Play services
 * fires, and requests both kinds of update using the service's config. onDestroy stops both
 * requests and unregisters the receiver. Fixes arrive on the main looper in onLocationChanged and
 * go straight to the service through handleLocation. A failure of either request is reported with
 * a code. getProbableActivityMap turns a list of activities into a map for JavaScript.
 */
package com.dorvitra.modules.geolocation.providers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.dorvitra.modules.data.Config;
import com.dorvitra.modules.geolocation.LocationService;

import java.util.ArrayList;

/**
 * GPS fixes from LocationManager, with the user's activity from Play services' activity
 * recognition. Activity results arrive as broadcasts to this provider's PendingIntent.
 */
public class ActivityRecognitionLocationProvider extends AbstractLocationProvider implements LocationListener {
    private static final String TAG = ActivityRecognitionLocationProvider.class.getSimpleName();

    /**
     * The broadcast intent and the receiver's filter share this action, and the intent is also
     * bound to this app's package so that only the app receives it.
     */
    public static final String ACTIVITY_ACTION = "com.dorvitra.ACTIVITY_RECOGNITION";

    /** True from startRecording until onDestroy. */
    public boolean isTracking = false;

    private final LocationManager locationManager;
    /**
     * This is null before startRecording and after onDestroy, and onDestroy checks it to know
     * whether there is anything to undo.
     */
    private PendingIntent activitiesPendingIntent;

    private final BroadcastReceiver activitiesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // extractResult gives null for an intent that carries no recognition result, and such
            // intents are ignored.
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if (result == null) {
                return;
            }
            // A new list is published rather than the old one changed in place, so a reader on
            // another thread sees either the old list or the new one, whole.
            activities = new ArrayList<>(result.getProbableActivities());
            lastActivity = result.getMostProbableActivity();
            Log.d(TAG, "Detected activity " + lastActivity);
        }
    };

    public ActivityRecognitionLocationProvider(LocationService locationService) {
        super(locationService);
        // The manager is fetched once, and every later call goes through it.
        locationManager = (LocationManager) locationService.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void startRecording() {
        Config config = getConfig();
        // The flag is set before the requests, so it stays true even when they fail with the
        // SecurityException below.
        isTracking = true;
        // Registered on the service, so results are handled on its thread.
        locationService.registerReceiver(activitiesReceiver, new IntentFilter(ACTIVITY_ACTION));
        Intent intent = new Intent(ACTIVITY_ACTION).setPackage(locationService.getPackageName());
        // Play services adds the result to the intent, so it must stay mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same
        // intent and updates its extras, rather than creating a second one.
        activitiesPendingIntent = PendingIntent.getBroadcast(locationService, 0, intent, flags);

        try {
            // interval is the minimum time between fixes in ms and distanceFilter the minimum
            // distance in meters; callbacks run on the main looper whatever thread calls this.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    config.getInterval(), config.getDistanceFilter(), this, Looper.getMainLooper());
            // A failure of this asynchronous request comes through the task's failure listener,
            // not the catch below, and is reported as SERVICE_ERROR.
            ActivityRecognition.getClient(locationService)
                    .requestActivityUpdates(config.getActivitiesInterval(), activitiesPendingIntent)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            handleError(SERVICE_ERROR, "Activity recognition failed: " + e.getMessage());
                        }
                    });
        } catch (SecurityException e) {
            // If requestLocationUpdates throws here, the activity request is never made, while the
            // receiver stays registered until onDestroy.
            handleError(PERMISSION_DENIED_ERROR, e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        isTracking = false;
        locationManager.removeUpdates(this);
        // The null check keeps a second onDestroy, or one with no startRecording before it, from
        // unregistering a receiver that is not registered, which throws IllegalArgumentException.
        if (activitiesPendingIntent != null) {
            try {
                // The catch lets teardown go on to unregister the receiver even when this call
                // throws.
                ActivityRecognition.getClient(locationService).removeActivityUpdates(activitiesPendingIntent);
            } catch (SecurityException e) {
                Log.e(TAG, String.valueOf(e));
            }
            locationService.unregisterReceiver(activitiesReceiver);
            activitiesPendingIntent = null;
        }
    }

    @Override
    public Location requestCurrentLocation() {
        try {
            // Only the GPS provider's cached fix is read; the result is null when there is none or
            // the permission is missing.
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        handleLocation(location);
    }

    /**
     * Each activity's name, such as "STILL", to its confidence.
     */
    public static WritableMap getProbableActivityMap(ArrayList<DetectedActivity> activities) {
        WritableMap map = Arguments.createMap();
        for (DetectedActivity activity : activities) {
            // Types that share a name overwrite each other, so two types outside the named set
            // both land under UNKNOWN, and the later confidence wins.
            map.putInt(getActivityName(activity.getType()), activity.getConfidence());
        }
        return map;
    }

    private static String getActivityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT:
                return "ON_FOOT";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.TILTING:
                return "TILTING";
            case DetectedActivity.WALKING:
                return "WALKING";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            // Any type not listed above, including UNKNOWN itself, maps to "UNKNOWN".
            default:
                return "UNKNOWN";
        }
    }
}
