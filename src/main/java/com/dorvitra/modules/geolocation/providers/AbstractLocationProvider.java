package com.dorvitra.modules.geolocation.providers;

import android.location.Location;

import com.google.android.gms.location.DetectedActivity;
import com.dorvitra.modules.data.BackgroundLocation;
import com.dorvitra.modules.data.Config;
import com.dorvitra.modules.data.JSONErrorFactory;
import com.dorvitra.modules.geolocation.LocationService;

import java.util.ArrayList;

/**
 * What LocationService drives: a provider records locations for the service's config, hands each
 * fix to the service and reports failures to it as {code, message} errors.
 */
public abstract class AbstractLocationProvider {
    public static final int PERMISSION_DENIED_ERROR = 1;
    public static final int SERVICE_ERROR = 2;

    /**
     * The activities of the last activity recognition result. Volatile: results are handled on
     * the service's thread, and fixes on the main thread.
     */
    public volatile ArrayList<DetectedActivity> activities = new ArrayList<>();
    /** UNKNOWN until a result arrives; the service reads it on every fix. */
    public volatile DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    protected final LocationService locationService;

    protected AbstractLocationProvider(LocationService locationService) {
        this.locationService = locationService;
    }

    public abstract void startRecording();

    public abstract void onDestroy();

    /** The last known location, or null when there is none. */
    public abstract Location requestCurrentLocation();

    protected Config getConfig() {
        return locationService.getConfig();
    }

    protected void handleLocation(Location location) {
        locationService.handleLocation(new BackgroundLocation(location));
    }

    protected void handleError(int code, String message) {
        locationService.handleError(JSONErrorFactory.getJSONError(code, message));
    }
}
