/*
 * Clients reach the instance through LocalBinder, register themselves, then call
 * requestLocationUpdates. Fixes that arrive while no client is registered are dropped. A config
 * from a later start or bind intent replaces the current one. toggleNotification moves the service
 * into or out of the foreground and builds the notification from whatever config is current.
 * onDestroy removes the GPS listener.
 */
package com.dorvitra.modules.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.dorvitra.modules.data.BackgroundLocation;
import com.dorvitra.modules.data.BatteryStatus;
import com.dorvitra.modules.data.Config;
import com.dorvitra.modules.geolocation.LocationService;

/**
 * The service behind TrackerModule. It takes the config from the start or bind intent, and while
 * updates are requested it sends each GPS fix, with the battery status, to the registered client's
 * Messenger in LocationService's message format.
 */
public class LocationUpdatesService extends Service implements LocationListener {
    private static final String TAG = LocationUpdatesService.class.getSimpleName();

    /**
     * A fixed id means that showing the notification again replaces it rather than adding another.
     */
    private static final int NOTIFICATION_ID = 12345679;
    private static final String CHANNEL_ID = "default";

    private final IBinder mBinder = new LocalBinder();
    /**
     * The defaults hold until a start or bind intent carries a config extra.
     */
    private Config config = new Config();
    private TrackerModule client;
    private LocationManager locationManager;

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onStartCommand or onBind, so the manager is set before
        // any request.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readConfig(intent);
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again with a null intent, which readConfig ignores, leaving the default
        // config.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding reads the config too, so a client that only binds still passes its options.
        readConfig(intent);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        removeLocationUpdates();
        super.onDestroy();
    }

    /**
     * A missing or null extra keeps the config there is.
     */
    private void readConfig(Intent intent) {
        Config extra = intent == null ? null : intent.getParcelableExtra("config");
        if (extra != null) {
            config = extra;
        }
    }

    /**
     * Only one client is held; registering replaces the previous one.
     */
    public void registerClient(TrackerModule trackerModule) {
        client = trackerModule;
    }

    public void unregisterClient() {
        client = null;
    }

    /**
     * Without the location permission the SecurityException reaches the caller.
     */
    public void requestLocationUpdates() {
        Log.i(TAG, "Requesting location updates");
        // The interval and distance are read at this point, so a config that arrives later takes
        // effect only on the next call.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                config.getInterval(), config.getDistanceFilter(), this, Looper.getMainLooper());
    }

    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        locationManager.removeUpdates(this);
    }

    public BackgroundLocation requestCurrentLocation() {
        // getLastKnownLocation returns null when no GPS fix is cached, and the BackgroundLocation
        // constructor then throws instead of this method returning null.
        return new BackgroundLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // With no client registered, the fix is dropped, not queued.
        if (client == null) {
            return;
        }
        Bundle b = new Bundle();
        b.putParcelable("location", new BackgroundLocation(location));
        // The battery status is sampled at each fix, so each message carries both together.
        b.putParcelable("battery", new BatteryStatus(this));
        // Message.obtain takes a message from the pool, and the null target is fine because
        // Messenger.send delivers it to the Messenger's own handler.
        Message message = Message.obtain(null, LocationService.MSG_LOCATION_UPDATE);
        message.setData(b);
        try {
            client.getMessenger().send(message);
        } catch (RemoteException e) {
            // A failed send is only logged, and that fix is lost.
            Log.e(TAG, String.valueOf(e));
        }
    }

    public void toggleNotification(boolean show) {
        if (show) {
            // startForeground rebuilds the notification from the current config each time it is
            // shown.
            startForeground(NOTIFICATION_ID, getNotification());
        } else {
            // Passing true removes the notification as well.
            stopForeground(true);
        }
    }

    private Notification getNotification() {
        // Channels exist only from Android O onward, and creating one whose id already exists does
        // not add a second one, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Tracking", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // getIdentifier looks up the drawable by the configured name at run time and gives 0 when
        // no such resource exists.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(config.getNotificationTitle())
                .setContentText(config.getNotificationText())
                .setSmallIcon(getResources().getIdentifier(config.getSmallNotificationIcon(), "drawable", getPackageName()))
                .setOngoing(true)
                .build();
    }
}
