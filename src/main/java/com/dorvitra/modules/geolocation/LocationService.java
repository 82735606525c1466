/*
 * Runs a location provider chosen from the Config in the start intent. It forwards each accepted
 * location, with battery and activity data, to a bound LocationTrackerModule through that module's
 * Messenger. It keeps a foreground notification and recolours it when connectivity changes while
 * the activity-recognition provider is tracking. onStartCommand sets provider and config, which
 * onDestroy, onTaskRemoved, handleLocation and the notification code then read. mBuilder links
 * getNotification, toggleNotification and the connectivity receiver. The connectivity receiver
 * runs on a private HandlerThread rather than the main thread.
 */
package com.dorvitra.modules.geolocation;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.DetectedActivity;
import com.dorvitra.modules.data.AutoShutOff;
import com.dorvitra.modules.data.BackgroundLocation;
import com.dorvitra.modules.data.BatteryStatus;
import com.dorvitra.modules.data.Config;
import com.dorvitra.modules.geolocation.providers.AbstractLocationProvider;
import com.dorvitra.modules.geolocation.providers.ActivityRecognitionLocationProvider;
import com.dorvitra.modules.geolocation.providers.LocationProviderFactory;

import org.json.JSONObject;

public class LocationService extends Service {
    private static final String TAG = LocationService.class.getSimpleName();

    /**
     * Messages
     */
    public static final int MSG_ERROR = 1;
    /**
     * Used as Message.what, so the client can tell location updates from MSG_ERROR messages.
     */
    public static final int MSG_LOCATION_UPDATE = 4;
    /**
     * startForeground and both notify calls use this ID, so each connectivity update replaces the
     * foreground notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 12345678;

    /**
     * Returned from onBind so that in-process clients can reach this instance through getService.
     */
    private final IBinder mBinder = new LocalBinder();
    private ServiceHandler serviceHandler;
    private volatile HandlerThread handlerThread;

    public NotificationManager mNotificationManager;
    /**
     * Non-null only after getNotification has run and before toggleNotification(false); the
     * connectivity receiver updates the notification only while it is set.
     */
    private NotificationCompat.Builder mBuilder;
    private Config config;
    private AbstractLocationProvider provider;
    /**
     * Every send method does nothing while this is null, so messages are dropped until
     * registerClient is called.
     */
    public LocationTrackerModule module;
    private static final Integer MAX_ACQUISITION_ATTEMPTS = 5;
    /**
     * Fixes whose getAccuracy exceeds this are rejected, but only for the activity-recognition
     * provider.
     */
    private static final Integer MAX_ACCURACY_ACCEPTANCE = 5000;
    /**
     * Counts consecutive rejected fixes; any accepted fix resets it to 0.
     */
    private Integer locationAcquisitionAttempts = 0;
    private AutoShutOff autoShutOff;

    public void registerClient(LocationTrackerModule client) {
        module = client;
    }

    public void unregisterClient() {
        module = null;
    }

    public LocationService() {
        super();
    }

    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Creating LocationService");

        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        handlerThread = new HandlerThread("LocationService.HandlerThread");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        handlerThread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceHandler = new ServiceHandler(handlerThread.getLooper());

        // Goes through the registerReceiver override below, so onReceive runs on serviceHandler's
        // thread; serviceHandler therefore has to exist before this line.
        registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying LocationService");
        provider.onDestroy();

        // quitSafely, from API 18, lets messages already due finish; quit drops everything still
        // queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quitSafely();
        } else {
            handlerThread.quit();
        }
        // Matches the registration made in onCreate.
        this.unregisterReceiver(connectivityChangeReceiver);

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.d(TAG, "Task has been removed");

        // Decides whether swiping the app away also ends tracking.
        if (config.getStopOnTerminate()) {
            Log.i(TAG, "Stopping self");
            stopSelf();
        } else {
            Log.i(TAG, "Continue running in background");
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start startId: {" + startId + "} intent: {" + intent + "}");

        // Each start command stops the previous provider first, so only one provider records at a
        // time.
        if (provider != null) {
            provider.onDestroy();
        }

        // A sticky restart redelivers a null intent, so a restarted service falls back to a
        // default Config.
        if (intent != null && intent.hasExtra("config")) {
            config = intent.getParcelableExtra("config");
        } else {
            config = new Config();
        }

        Log.d(TAG, "Will start service with: " + config.toString());

        provider = new LocationProviderFactory(this).getInstance(config.getLocationProvider());
        provider.startRecording();

        // We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY;
    }

    public void forceStop() {
        Log.i(TAG, "Stopping self");
        stopSelf();
    }

    /**
     * getIdentifier returns 0 when no resource with that name and type exists in the app package.
     */
    protected int getAppResource (String name, String type) {
        return getApplication().getResources().getIdentifier(name, type, getApplication().getPackageName());
    }

    @Nullable
    protected Integer getDrawableResource(@NonNull String name) {
        return getAppResource(name, "drawable");
    }

    @SuppressLint("NewApi")
    public void toggleNotification(boolean isStart) {
        try {
            if (isStart) {
                startForeground(NOTIFICATION_ID, getNotification());
            } else {
                stopForeground(true);
                mBuilder = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private Integer parseNotificationIconColor(@Nullable String color){
        // Returns 0 when color is null or rejected by Color.parseColor; for example, "#FF0000"
        // gives 0xFFFF0000.
        int iconColor = 0;
        if (color != null) {
            try {
                iconColor = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Couldn't parse color from android options");
            }
        }

        return iconColor;
    }

    /**
     * Creates the default notification channel on Android O and above.
     * @param context Context for getting the NotificationManager
     */
    public void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "default" id must match the channel that getNotification passes to the builder.
        NotificationChannel channel = new NotificationChannel("default",
                "mLiveChannel", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Tracking channel");
        notificationManager.createNotificationChannel(channel);
    }

    public Notification getNotification() {

        Context context = getApplicationContext();

        initChannels(context);

        mBuilder = new NotificationCompat.Builder(this, "default");

        mBuilder.setContentTitle(config.getNotificationTitle());
        mBuilder.setContentText(config.getNotificationText());
        mBuilder.setSmallIcon(getDrawableResource(config.getSmallNotificationIcon()));
        mBuilder.setColor(parseNotificationIconColor(config.getNotificationIconColor()));

        String packageName = context.getPackageName();
        // Reopens the app's launch activity; the flags bring an existing instance to the front
        // instead of stacking a new one.
        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);


        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        Notification notification = mBuilder.build();
        // These flags keep the user from dismissing the tracking notification.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    public void handleLocation(@NonNull BackgroundLocation location) {
        Log.d(TAG, "New location " + location.toString());

        try {
            // An exact class match, so a subclass of the activity-recognition provider would skip
            // the accuracy filter.
            if (provider.getClass() == ActivityRecognitionLocationProvider.class) {
                // Example: five fixes in a row at accuracy 6000 each raise the counter; the fifth
                // sends "Can't find GPS Signal" and resets it to 0.
                if (location.getAccuracy() > MAX_ACCURACY_ACCEPTANCE) {
                    locationAcquisitionAttempts++;
                    if (locationAcquisitionAttempts == MAX_ACQUISITION_ATTEMPTS) {
                        locationAcquisitionAttempts = 0;
                        sendError("Can't find GPS Signal");
                    }
                } else {
                    locationAcquisitionAttempts = 0;
                    sendNewLocation(location);
                }
            } else {
                sendNewLocation(location);
            }

        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public Location requestCurrentLocation() {
        // Delegates to whichever provider the last start command created.
        return provider.requestCurrentLocation();
    }

    /**
     * Sends a prepared message to the bound client; a RemoteException is only printed.
     */
    public void sendClientMessage(Message message) {
        if (module != null) {
            try {
                Messenger messenger = module.getMessenger();
                Log.i("CLIENT", messenger.toString());
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendNewLocation(@NonNull BackgroundLocation location) {
        if (module != null) {
            try {
                Bundle b = new Bundle();
                b.putParcelable("location", location);
                // Reads a fresh battery snapshot from the sticky broadcast on every location.
                b.putParcelable("battery", new BatteryStatus(this));
                b.putParcelableArrayList("activities", provider.activities);
                b.putString("probableActivity", provider.lastActivity.toString());
                // isStationary is true only when the last detected activity is STILL.
                b.putBoolean("isStationary", provider.lastActivity.getType() == DetectedActivity.STILL);

                // Message.obtain reuses a pooled message; its target is left null because the
                // client's Messenger delivers it.
                Message message = Message.obtain(null, MSG_LOCATION_UPDATE);
                message.setData(b);
                Messenger messenger = module.getMessenger();
                Log.i("CLIENT", messenger.toString());
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the text under "error" as MSG_ERROR, the same key and code that handleError uses.
     */
    public void sendError(String error) {
        if (module != null) {
            try {
                Bundle b = new Bundle();
                b.putString("error", error);

                Message errorMessage = Message.obtain(null, MSG_ERROR);
                errorMessage.setData(b);
                Messenger messenger = module.getMessenger();
                Log.i("CLIENT", messenger.toString());
                messenger.send(errorMessage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reacts to connectivity broadcasts only while a notification builder exists and the
     * activity-recognition provider reports tracking.
     */
    private BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {

        private static final String LOG_TAG = "NetworkChangeReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Read once: toggleNotification may clear the field on another thread.
            NotificationCompat.Builder mBuilder = LocationService.this.mBuilder;

            // Only the activity-recognition provider says whether it is tracking; with any other
            // provider, or none yet, the notification is left alone.
            AbstractLocationProvider provider = LocationService.this.provider;
            boolean isTracking = provider instanceof ActivityRecognitionLocationProvider
                    && ((ActivityRecognitionLocationProvider) provider).isTracking;

            // Without an active connected network, the client gets an error and the notification
            // turns red with fixed text.
            if (mBuilder != null && isTracking && (activeNetwork == null || !activeNetwork.isConnected())) {
                sendError("Network is disconnected");
                mBuilder.setColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
                mBuilder.setContentText("No Network Connection");
                Notification notification = mBuilder.build();
                notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

                mNotificationManager.notify(NOTIFICATION_ID, notification);
            } else if (mBuilder != null && isTracking && activeNetwork != null && activeNetwork.isConnected()) {
                mBuilder.setColor(parseNotificationIconColor(config.getNotificationIconColor()));
                mBuilder.setSmallIcon(getDrawableResource(config.getSmallNotificationIcon()));
                mBuilder.setContentText(config.getNotificationText());
                Notification notification = mBuilder.build();
                notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
            Log.i(LOG_TAG, String.valueOf(activeNetwork));
        }
    };

    /**
     * Every receiver this service registers runs on serviceHandler's thread, and no broadcast
     * permission is required.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return super.registerReceiver(receiver, filter, null, serviceHandler);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        super.unregisterReceiver(receiver);
    }

    /**
     * Handler that receives messages from the thread
     */
    private class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Messages are ignored; the handler exists only to give the receiver a background thread.
         */
        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Sends the error's JSON text as MSG_ERROR under the "error" key, the same shape that
     * sendError produces.
     */
    public void handleError(@NonNull JSONObject error) {
        Bundle b = new Bundle();
        b.putString("error", error.toString());

        Message message = Message.obtain(null, MSG_ERROR);
        message.setData(b);
        sendClientMessage(message);
    }

    /**
     * Null until the first onStartCommand.
     */
    public Config getConfig() {
        return config;
    }
}
