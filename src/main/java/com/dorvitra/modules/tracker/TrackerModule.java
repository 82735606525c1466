/*
 * Exposes a React Native module named LocationTracker that starts, binds and stops a background
 * location service, turns location capturing on and off, answers one-shot location requests, and
 * checks and asks for fine location permission and enabled GPS and network providers. Binding is
 * asynchronous, so the ServiceConnection finishes any startCapturing call that arrived before the
 * service connected. Cached permission and settings flags are refreshed on host resume, by a
 * providers-changed receiver that is registered while the host is resumed, and by the permission
 * query methods. Each change seen by resume or the receiver is emitted to JavaScript as a
 * permission event. Permission request promises wait in static maps keyed by request code until
 * the static onRequestPermissionsResult resolves them.
 */
package com.dorvitra.modules.tracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dorvitra.modules.data.BackgroundLocation;
import com.dorvitra.modules.data.Config;
import com.dorvitra.modules.geolocation.providers.SingleShotLocationProvider;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.annotation.Nullable;

public class TrackerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    final public static String TAG = TrackerModule.class.getSimpleName();

    public static final String PERMISSION_EVENT = "LocationTracker@PermissionChanged";
    public static final String APP_CLOSED_EVENT = "LocationTracker@AppClosed";

    private static final int ENABLE_LOCATION_SERVICES = 1009;
    /**
     * Static, so they are shared by all module instances. Both maps are keyed by the request code,
     * so a second pending request with the same code replaces the earlier promise, which is then
     * never settled. The result map only gates resolution; its contents are never read.
     */
    private static HashMap<Integer, Promise> requestPromises = new HashMap<>();
    private static HashMap<Integer, WritableNativeMap> requestResults = new HashMap<>();


    /**
     * Null until configure runs. It is passed as the "config" extra when the service is started or
     * bound, so a change reaches the service only at the next start or bind.
     */
    private Config mConfig;
    /**
     * These are the last-known states. They are compared with fresh checks so that a permission
     * event is sent only when something changed.
     */
    private Boolean mValidLocationService = false;
    private Boolean mValidLocationPermissions = false;
    /**
     * Set only by the connection callback and cleared on disconnect or on a successful unbind;
     * doBindService returns early while it is true.
     */
    private Boolean mIsBound = false;
    private Boolean mPermissionDialogShown = false;
    /**
     * Set when startService is issued and cleared when stopService is issued. Together with
     * mIsBound, it decides whether configure restarts the service.
     */
    private Boolean mIsLocationServiceRunning = false;
    private Boolean mIsLocationModeChangeReceiverRegistered = false;
    private LocationUpdatesService mLocationService = null;

    // facilitate communication with background service
    private Messenger mMessenger;

    // startCapturing's success and error callbacks while the service it bound is connecting
    private Callback[] mPendingCapturing;

    // Monitor the lifecycle of the location update service
    private ServiceConnection mConnection  = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is the service's LocalBinder, which holds for a local
            // bind of LocationUpdatesService.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mLocationService = binder.getService();
            mLocationService.registerClient(TrackerModule.this);
            mIsBound = true;
            // Replays a startCapturing call that arrived before binding completed. The field is
            // cleared first, so the replay, which now sees a non-null service, cannot store the
            // callbacks again.
            if (mPendingCapturing != null) {
                Callback[] callbacks = mPendingCapturing;
                mPendingCapturing = null;
                startCapturing(callbacks[0], callbacks[1]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service goes away unexpectedly, not on unbindService.
            // Clearing both fields makes later calls take the bind path again.
            mLocationService.unregisterClient();
            Log.i(TAG, "Disonnected ");
            mLocationService = null;
            mIsBound = false;
        }
    };

    // watch for location mode changes
    private BroadcastReceiver locationModeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, intent.toString());

            // Location counts as enabled only when both GPS and network are on, the same rule as
            // hasLocationServiceEnabled. Example: with GPS on and network off the result is false;
            // if the cached value was true, it becomes false and an event with settings false is
            // sent. The permission value in that event is the cached one, not rechecked.
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                try {
                    LocationManager lm =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    boolean gps_enabled = false;
                    boolean network_enabled = false;

                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    Log.i(TAG, "\nmValidLocationService: "+ mValidLocationService +"\nisGpsEnabled: "+gps_enabled+"\nisNetworkEnabled: "+network_enabled);
                    boolean isLocationServiceEnabled = gps_enabled && network_enabled;
                    if (mValidLocationService == (isLocationServiceEnabled)) {
                        return;
                    } else {
                        mValidLocationService = isLocationServiceEnabled;
                        sendPermissionChangeEvent();
                    }

                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                }
            }
        }
    };


    @Override
    public void onHostResume() {
        // Both checks are fresh, and the cached flags are overwritten and an event sent only if
        // either one differs. In both branches the providers receiver is registered again, since
        // onHostPause removed it.
        boolean isServiceOn = this.hasLocationServiceEnabled();
        boolean areMobilePermisionsOn = this.hasLocationPermission ();
        if (mValidLocationService == isServiceOn && mValidLocationPermissions == areMobilePermisionsOn) {
            watchLocationMode();
            return;
        } else {
            mValidLocationService = isServiceOn;
            mValidLocationPermissions = areMobilePermisionsOn;
            sendPermissionChangeEvent();
        }

        watchLocationMode();
    }

    @Override
    public void onHostPause() {
        unregisterLocationModeChangeReceiver();
    }

    @Override
    public void onHostDestroy() {
        Log.i(TAG, "Destroying plugin");

        // The closing event goes out before the service is stopped, and only when the config asks
        // to stop on terminate. Otherwise the service keeps running after the host is gone, and
        // only the binding is released.
        if (mConfig != null && mConfig.getStopOnTerminate()) {
            this.sendAppClosedEvent();
        }

        this.unregisterLocationModeChangeReceiver();

        if (mConfig != null && mConfig.getStopOnTerminate()) {
            this.stopBackgroundService();
        }

        this.doUnbindService();
    }

    public Messenger getMessenger() {
        return mMessenger;
    }

    /**
     * Registering as a lifecycle listener is what makes onHostResume, onHostPause and
     * onHostDestroy run for this module.
     */
    public TrackerModule(ReactApplicationContext reactContext) {
        super(reactContext);

        reactContext.addLifecycleEventListener(this);
    }

    @ReactMethod
    public void configure (ReadableMap options) {
        Config config = Config.setFromOptions(options);
        Log.i(TAG, config.toString());

        // When a service is bound and running, it is stopped and started again so the new config
        // reaches it through the intent extras; otherwise the config is only stored for the next
        // start. The restart passes null callbacks, which start allows.
        if (mIsBound && mIsLocationServiceRunning) {
            this.stop();
            mConfig = config;
            this.start(null, null);
        } else {
            mConfig = config;
        }
    }

    @ReactMethod
    public void start(Callback success, Callback error) {

        Log.i(TAG, "Start Background Service CALLED: " + (mLocationService != null));
        // Success is reported as soon as start and bind are issued. Binding completes later, so
        // isRunning may still read false right afterwards.
        try {
            this.startAndBindBackgroundService();
            if (success != null) {
                success.invoke(true);
            }

        } catch (Exception e) {
            if (error != null) {
                error.invoke(e.getMessage());
            }
        }
    }


    @ReactMethod
    public void startCapturing(Callback success, Callback error) {

        Log.i(TAG, "Start Location Updates ");
        try {

                // Binding is asynchronous, so capturing starts once the service connects.
                if (mLocationService == null) {
                    this.doBindService();
                    // A second call before the connection arrives replaces the stored pair, so
                    // only the latest callbacks are invoked.
                    mPendingCapturing = new Callback[]{success, error};
                    return;
                }

                mLocationService.requestLocationUpdates();
                // The flag stored through Utils is what isTracking reports as isCapturing. It also
                // makes startBackgroundService skip starting the service again.
                Utils.setRequestingLocationUpdates(getReactApplicationContext(), true);
                success.invoke(true);
        } catch (Exception e) {
            error.invoke(e.getMessage());
        }

    }

    @ReactMethod
    public void stop() {
        Log.i(TAG, "Stop Background Service CALLED: " + (mLocationService != null));
        // Without a binding nothing is stopped, even if a service was started.
        if (mIsBound) {
            this.stopAndUnbindBackgroundService();
        }
    }

    @ReactMethod
    public void stopCapturing() {
        Log.i(TAG, "Stop Location Updates ");
        // Does nothing when no service reference is held, leaving the capturing flag unchanged.
        if (mLocationService != null) {
            mLocationService.removeLocationUpdates();
            Utils.setRequestingLocationUpdates(getReactApplicationContext(), false);
        }
    }

    @ReactMethod
    public void restart(Callback success, Callback error) {

        Log.i(TAG, "Restart Background Service CALLED: " + (mLocationService != null));

        if (success != null) {
            success.invoke(true);
        }
    }

    @ReactMethod
    public void isTracking(Callback callback) {

        WritableMap map = Arguments.createMap();
        // isRunning needs both the binding flag and the service reference. isCapturing comes from
        // the flag that startCapturing sets and that stopCapturing or stopBackgroundService
        // clears. isCapturing returns the same map.
        map.putBoolean("isRunning", mIsBound && mLocationService != null);
        map.putBoolean("isCapturing", Utils.requestingLocationUpdates(getReactApplicationContext()));
        callback.invoke(map);

    }

    @ReactMethod
    public void isCapturing(Callback callback) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("isRunning", mIsBound && mLocationService != null);
        map.putBoolean("isCapturing", Utils.requestingLocationUpdates(getReactApplicationContext()));
        callback.invoke(map);
    }

    @ReactMethod
    public void toggleNotification(boolean show, Promise promise) {
        try {
            Log.i(TAG, "Bound " + mIsBound);
            // With no service connected this call throws, and the exception's message rejects the
            // promise.
            mLocationService.toggleNotification(show);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e.getMessage());
        }
    }

    @ReactMethod
    public void getCurrent(final Callback success, final  Callback error) {

        Log.i("ReactMethod", "Requesting Current" );

        try {
            // Both the fresh-fix path and the timeout path report through success with the
            // location they are given. Only a failure while mapping that location goes to error.
            SingleShotLocationProvider.LocationCallback callback = new SingleShotLocationProvider.LocationCallback() {
                @Override
                public void onNewLocationAvailable(Location location) {
                    try {
                        BackgroundLocation bgLocation = new BackgroundLocation(location);
                        success.invoke(bgLocation.mapped());
                    } catch (Exception err) {
                        error.invoke(err.getMessage());
                        Log.e("GetCurrent: error", err.getMessage());
                    }
                }

                @Override
                public void onLocationTimeout(Location location) {
                    try {
                        BackgroundLocation bgLocation = new BackgroundLocation(location);
                        success.invoke(bgLocation.mapped());
                    } catch (Exception err) {
                        error.invoke(err.getMessage());
                        Log.e("GetCurrent: error", err.getMessage());
                    }
                }
            };

            SingleShotLocationProvider provider = new SingleShotLocationProvider();
            provider.requestSingleUpdate(getCurrentActivity(), callback);

        } catch (Exception err) {
            // If the one-shot request itself throws, the bound service's current location is used
            // instead. Error is called only when no service is connected.
            Log.e("GetCurrent: error", Arrays.toString(err.getStackTrace()));
            if (mLocationService != null) {
                success.invoke(mLocationService.requestCurrentLocation().mapped());

            } else {
                error.invoke(err.getMessage());
            }
        }
    }

    @ReactMethod
    public void getPermissions(final Callback callback) {
        Log.d(TAG, "Location services enabled check");
        // Refreshing the cached flags here means a later onHostResume emits no event for a change
        // this call already reported.
        this.mValidLocationPermissions = this.hasLocationPermission();
        this.mValidLocationService = this.hasLocationServiceEnabled();

        WritableMap map = Arguments.createMap();
        map.putBoolean("permission", this.mValidLocationPermissions);
        map.putBoolean("settings", this.mValidLocationService);
        callback.invoke(map);
    }

    @ReactMethod
    public void showAppSettings () {
        // Permission comes first: the app details screen opens while fine location is missing, and
        // the location source screen opens only once permission is granted but a provider is off.
        // With both in place, nothing opens. Starting an activity from the application context
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!this.hasLocationPermission()) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getCurrentActivity().getApplicationContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            getCurrentActivity().getApplicationContext().startActivity(intent);
        } else if (!this.hasLocationServiceEnabled()) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getCurrentActivity().startActivity(intent);
        }
    }

    private void watchLocationMode() {
        // The flag stops a second registration, since onHostResume calls this on every resume. It
        // is set before registering. The receiver is registered on the current activity, so
        // unregistering must use that same activity.
        if (mIsLocationModeChangeReceiverRegistered) {
            return;
        }
        Log.i(TAG, "watchLocationMode: STARTING");
        IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        mIsLocationModeChangeReceiverRegistered = true;
        getCurrentActivity().registerReceiver(locationModeChangedReceiver, intentFilter) ;
    }

    @ReactMethod
    public void shouldAskPermission (final Promise promise) {
        // Resolves true when either one is missing. Example: permission granted, GPS on and
        // network off gives true && false, so the promise resolves true.
        this.mValidLocationPermissions = this.hasLocationPermission();
        this.mValidLocationService = this.hasLocationServiceEnabled();
        promise.resolve(!(this.mValidLocationPermissions && this.mValidLocationService));
    }

    @ReactMethod
    public void askPermission (final Promise promise) {

        // While one of this module's dialogs is open, further calls are rejected.
        if (mPermissionDialogShown == true) {
            promise.reject("A permission dialog is already shown");
            return;
        }

        // Before configure, the default prompts are shown.
        Config config = mConfig != null ? mConfig : new Config();

        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());

        // PERMISSIONS
        if (ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // The promise is parked under the request code. It is resolved only when
            // onRequestPermissionsResult is called with that code, and then with true whatever the
            // user chose.
            WritableNativeMap result = new WritableNativeMap();
            requestPromises.put(ENABLE_LOCATION_SERVICES, promise);
            requestResults.put(ENABLE_LOCATION_SERVICES, result);

            // The rationale dialog cannot be cancelled, so its only exit is ok, which launches the
            // system request. Without a rationale, the system request is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                mPermissionDialogShown= true;

                builder.setMessage(config.getPermissionsChangePrompt())
                        .setTitle(getApplicationName(getCurrentActivity().getApplicationContext()))
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ENABLE_LOCATION_SERVICES);
                                mPermissionDialogShown = false;
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false);

                builder.create().show();

            } else {
                ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ENABLE_LOCATION_SERVICES);
            }

        } else if (!mValidLocationService) {
            // LOCATION SETTINGS
            mPermissionDialogShown = true;
            // This branch reads the cached mValidLocationService rather than a fresh check, so it
            // depends on an earlier refresh by getPermissions, shouldAskPermission, onHostResume
            // or the receiver. Both buttons resolve true at once; the settings screen's outcome is
            // not awaited and shows up later as a permission event on resume.
            builder.setMessage(Html.fromHtml(config.getSettingsChangePrompt()))
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            getCurrentActivity().startActivityForResult(
                                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                    ENABLE_LOCATION_SERVICES);
                            mPermissionDialogShown = false;
                            dialog.dismiss();
                            promise.resolve(true);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mPermissionDialogShown = false;
                            dialog.cancel();
                            promise.resolve(true);
                        }
                    });

            builder.create().show();

        } else {
            // Nothing is missing, so there is nothing to ask.
            promise.resolve(true);
        }
    }



    /**
     * Both steps reuse mConfig. A service that was started keeps running after unbind until
     * stopService is called.
     */
    protected void startAndBindBackgroundService () {
        this.startBackgroundService();
        this.doBindService();
    }

    protected void startBackgroundService () {

        // Returns early while updates are flagged as requested, treating the service as already
        // running. That flag is cleared by stopBackgroundService and stopCapturing.
        if(Utils.requestingLocationUpdates(getReactApplicationContext())) {
            return;
        }
        Log.i(TAG, "Starting bg service");

        try {

            Activity activity = getCurrentActivity();
            Intent intent = new Intent(activity, LocationUpdatesService.class);
            intent.putExtra("config", mConfig);
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            // Without a current activity nothing is started, and the running flag stays false.
            if (activity != null) {
                activity.startService(intent);
                mIsLocationServiceRunning = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    protected void stopAndUnbindBackgroundService () {
        this.stopBackgroundService();
        this.doUnbindService();
    }

    /**
     * Also clears the capturing flag, so a later start is not skipped by the early return in
     * startBackgroundService.
     */
    protected void stopBackgroundService () {
        Log.i(TAG, "Stopping bg service");
        try {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.stopService(new Intent(activity, LocationUpdatesService.class));
                mIsLocationServiceRunning = false;
                Utils.setRequestingLocationUpdates(getReactApplicationContext(), false);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, String.valueOf(e));
        }
    }

    protected void unregisterLocationModeChangeReceiver () {
        // The flag is cleared only when unregistering succeeds. An IllegalArgumentException, which
        // Android throws for a receiver that is not registered, is logged and leaves the flag set.
        if (mIsLocationModeChangeReceiverRegistered) {
            try {
                Log.i(TAG, "watchLocationMode: STOPPING");
                getCurrentActivity().unregisterReceiver(locationModeChangedReceiver);
                mIsLocationModeChangeReceiverRegistered = false;

            } catch (IllegalArgumentException e) {
                Log.e(TAG, String.valueOf(e));
            }

        }
    }

    /**
     * Returns at once while bound. Otherwise a new Messenger replaces the one getMessenger
     * returns, and the bind is issued only when an activity exists. BIND_AUTO_CREATE creates the
     * service if it was not started.
     */
    void doBindService() {
        if (mIsBound) {
            return;
        }

        mMessenger = new Messenger(new EventHandler(this));
        Activity activity = getCurrentActivity();
        Intent intent = new Intent(activity, LocationUpdatesService.class);
        intent.putExtra("config", mConfig);
        if (activity != null) {
            activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    void doUnbindService() {

        // Needs both a binding and a service reference. mIsBound is cleared only when
        // unbindService ran on a present activity, and mLocationService is left as it was.
        if (mIsBound && mLocationService != null) {
            try {
                Activity activity = getCurrentActivity();
                if (activity != null) {
                    activity.unbindService(mConnection);
                    mIsBound = false;
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, String.valueOf(e));
            }
        }
    }

    /**
     * A labelRes of 0 means the label is a plain string rather than a resource, so
     * nonLocalizedLabel is used; otherwise the resource is resolved for the current locale.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Resolves true for any grant results, since only the request code is checked. Removing both
     * entries means a repeated result for the same code is ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (!requestPromises.containsKey(requestCode) || !requestResults.containsKey(requestCode)) {
            return;
        }

        requestPromises.get(requestCode).resolve(true);

        requestPromises.remove(requestCode);
        requestResults.remove(requestCode);


    }

    public void sendEvent(String eventName,
                          @Nullable WritableMap params) {

        // Events are dropped, not queued, while no JavaScript instance is active.
        if (getReactApplicationContext().hasActiveCatalystInstance()) {
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }


    }

    // send events
    private void sendPermissionChangeEvent() {
        // Sends the cached flags, so callers update them first.
        WritableMap params = Arguments.createMap();
        params.putBoolean("permission", mValidLocationPermissions);
        params.putBoolean("settings", mValidLocationService);

        if (getReactApplicationContext().hasActiveCatalystInstance()) {
            this.sendEvent(PERMISSION_EVENT, params);
        }
    }

    // send application closed event
    private void sendAppClosedEvent() {
        Log.i(TAG, "SEND APP CLOSED EVENT");
        WritableMap params = Arguments.createMap();
        // The time is milliseconds since the epoch, sent as a double because the bridge map has no
        // long type.
        params.putDouble("time", new Date().getTime());
        if (getReactApplicationContext().hasActiveCatalystInstance()) {
            this.sendEvent(APP_CLOSED_EVENT, params);
        }
    }
    /**
     * Both the GPS and network providers must be enabled. Any exception, including one caused by a
     * missing activity, counts as disabled.
     */
    public boolean hasLocationServiceEnabled() {
        boolean locationServiceEnabled = false;
        try {
            LocationManager locationManager = (LocationManager) getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
            locationServiceEnabled =
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
        return locationServiceEnabled;
    }

    /**
     * Only fine location is checked. Any exception, such as one caused by a missing activity,
     * counts as not granted.
     */
    public boolean hasLocationPermission() {
        boolean hasLocationPermission = false;
        try {
            hasLocationPermission = ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
        return hasLocationPermission;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "LocationTracker";
    }

}
