/*
 * Requests GPS updates and arms a timer, both on the main looper, and whichever runs first stops
 * the other. A fix removes the updates and clears the timer before the callback. The timeout
 * removes the listener and falls back to the cached fix.
 */
package com.dorvitra.modules.geolocation.providers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * One fresh GPS fix, or the last known location once TIMEOUT passes without one.
 */
public class SingleShotLocationProvider {
    /**
     * The timeout is 30 seconds, in milliseconds.
     */
    public static final long TIMEOUT = 30000;

    public interface LocationCallback {
        void onNewLocationAvailable(Location location);

        /** The location may be null when none is known. */
        void onLocationTimeout(Location location);
    }

    /**
     * Without the location permission the SecurityException reaches the caller.
     */
    public void requestSingleUpdate(Context context, final LocationCallback callback) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A new Handler is made for each request, so removeCallbacksAndMessages(null) clears only
        // this request's timeout.
        final Handler handler = new Handler(Looper.getMainLooper());
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                locationManager.removeUpdates(this);
                handler.removeCallbacksAndMessages(null);
                callback.onNewLocationAvailable(location);
            }
        };
        // No minimum time or distance is set, so the first fix that arrives qualifies.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locationManager.removeUpdates(listener);
                // The fallback may be older than TIMEOUT, or null.
                callback.onLocationTimeout(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }
        }, TIMEOUT);
    }
}
