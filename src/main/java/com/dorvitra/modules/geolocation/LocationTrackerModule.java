/*
 * Bridges a JavaScript app to an Android LocationService under the module name "LocationTracker".
 * configure stores a Config, and start runs the service with startService and then binds to it.
 * Binding is asynchronous: onServiceConnected keeps the service reference, registers this module
 * as its client and applies the notification state. The Messenger wraps a TrackerEventHandler that
 * passes service messages back through sendEvent. Host resume and pause add and remove a
 * location-provider receiver and emit PermissionChanged when the cached checks change. Permission
 * requests park their promise in static maps until the static onRequestPermissionsResult resolves
 * it.
 */
package com.dorvitra.modules.geolocation;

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

import java.util.Date;
import java.util.HashMap;

import javax.annotation.Nullable;

public class LocationTrackerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

  public static final String TAG = LocationTrackerModule.class.getSimpleName();

  public static final String PERMISSION_EVENT = "LocationTracker@PermissionChanged";

  public static final String APP_CLOSED_EVENT = "LocationTracker@AppClosed";

  /**
   * Cached result of the last location-settings check, so PermissionChanged is emitted only when
   * the value actually flips.
   */
  private Boolean mValidLocationService = false;

  private Boolean mValidLocationPermissions = false;

  /**
   * Null until configure runs, and start refuses to run without it. It is put into both the start
   * and the bind intents as the "config" extra, and its stopOnTerminate flag is read on destroy.
   */
  private Config mConfig;

  /**
   * Set true only in onServiceConnected, not when bindService is called, so it stays false until
   * the connection actually arrives.
   */
  private Boolean mIsBound = false;

  /**
   * Replaced on every doBindService call that is not already bound. Each one wraps a new
   * TrackerEventHandler that points back at this module.
   */
  private Messenger mMessenger;

  /**
   * While set, askPermission rejects at once, so a second call cannot stack another dialog.
   */
  private Boolean mPermissionDialogShown = false;

  private LocationService mLocationService = null;

  /**
   * The notification state that toggleNotification asked for last; onServiceConnected applies it.
   */
  private Boolean mShowNotification = true;

  /**
   * True once startService returned without throwing, and false after stopService or forceStop. It
   * makes repeated start and stop calls return early.
   */
  private Boolean mIsLocationServiceRunning = false;
  /**
   * Keeps the provider-change receiver registered at most once, and lets unregister skip when
   * nothing is registered.
   */
  private Boolean mIsLocationModeChangeReceiverRegistered = false;
  /**
   * Static so the static onRequestPermissionsResult can reach them. The only key in use is
   * ENABLE_LOCATION_SERVICES, so a new askPermission call overwrites an earlier pending promise.
   */
  private static HashMap<Integer, Promise> requestPromises = new HashMap<>();
  private static HashMap<Integer, WritableNativeMap> requestResults = new HashMap<>();

  public LocationTrackerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Ties the host activity's resume, pause and destroy to this module.
    reactContext.addLifecycleEventListener(this);
  }

  @Override
  public void onHostResume() {
    boolean loc = hasLocationServiceEnabled();
    boolean perms = hasLocationPermission();

    // Both cached fields start false. So the first resume emits an event if either check is true;
    // for example, permission granted with GPS off sends permission=true, settings=false.
    if (mValidLocationService != loc || mValidLocationPermissions != perms) {
      mValidLocationService = loc;
      mValidLocationPermissions = perms;
      sendPermissionChangeEvent();
    }
    // Safe to repeat on every resume, because watchLocationMode returns early while the receiver
    // is still registered.
    this.watchLocationMode();
  }

  @Override
  public void onHostPause() {
    // Resume registers the receiver again, so provider changes made while the app is in the
    // background show up at the next resume check.
    this.unregisterLocationModeChangeReceiver();
  }

  @Override
  public void onHostDestroy() {

    Log.i(TAG, "Destroying plugin");

    // AppClosed is emitted before the service is stopped, while the JS instance may still be
    // active.
    if (mConfig != null && mConfig.getStopOnTerminate()) {
      sendAppClosedEvent();
    }

    this.unregisterLocationModeChangeReceiver();

    if (mConfig != null && mConfig.getStopOnTerminate()) {
      this.stopBackgroundService();
    }

    // Has an effect only when the module is bound and holds a service reference.
    this.doUnbindService();
  }

  @Override
  public String getName() {
    return "LocationTracker";
  }

  public Messenger getMessenger() {
    return mMessenger;
  }

  @ReactMethod
  public void configure(ReadableMap _config) {
    Config config = Config.setFromOptions(_config);

    Log.i(TAG, config.toString());

    // The config reaches the service only through intent extras, so a running bound service is
    // stopped and started again to pick it up. start(null, null) is safe here because mConfig is
    // already set.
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

    if (mConfig == null) {
      Log.w(TAG, "Attempt to start unconfigured service");
      // The error callback must be non-null on this path.
      error.invoke("Plugin not configured. Please call configure method first.");

      return;
    }

    // success reports only that start and bind were requested. isTracking can still show isRunning
    // false until onServiceConnected runs.
    this.startAndBindBackgroundService();

    if (success != null) {
      success.invoke(true);
    }
  }

  @ReactMethod
  public void stop() {
    Log.i(TAG, "Stop Background Service CALLED: " + (mLocationService != null));

    // A bound service is stopped and unbound through the normal path. A reference held without a
    // binding is force-stopped directly instead.
    if (mIsBound) {
      this.unregisterLocationModeChangeReceiver();
      this.stopAndUnbindBackgroundService();
    } else if (mLocationService != null) {
      mLocationService.forceStop();
      mLocationService = null;
      mIsLocationServiceRunning = false;
    }
  }

  @ReactMethod
  public void startCapturing(Callback success, Callback error) {

    Log.i(TAG, "Start Location Updates ");

    try {
      // Only binds; it does not call startService. success is invoked before any connection
      // exists.
      if (mLocationService == null) {
        this.doBindService();
      }

      success.invoke(true);
    } catch (Exception err) {
      error.invoke(err.getMessage());
    }
  }

  @ReactMethod
  public void stopCapturing() {

    Log.i(TAG, "Stop Location Updates ");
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
    // isRunning needs both a binding and a live reference, while isCapturing reflects whether
    // startService succeeded. isCapturing below builds the same map.
    map.putBoolean("isRunning", mIsBound && mLocationService != null);
    map.putBoolean("isCapturing", mIsLocationServiceRunning);
    callback.invoke(map);
  }

  @ReactMethod
  public void isCapturing(Callback callback) {
    WritableMap map = Arguments.createMap();
    map.putBoolean("isRunning", mIsBound && mLocationService != null);
    map.putBoolean("isCapturing", mIsLocationServiceRunning);
    callback.invoke(map);

  }

  @ReactMethod
  public void toggleNotification(boolean show, Promise promise) {
    try {
      mShowNotification = show;
      // Starts and binds unless the service is both bound and running. Each of those steps returns
      // early for whatever part is already done.
      if (!(mIsBound && mIsLocationServiceRunning)) {
        this.startAndBindBackgroundService();
      }
      Log.i(TAG, "Bound " + mIsBound);
      Log.i(TAG, "Bound " + mIsLocationServiceRunning);

      // Binding is asynchronous: until the service connects, onServiceConnected applies it.
      if (mLocationService != null) {
        mLocationService.toggleNotification(show);
      }
      promise.resolve(true);

    } catch (Exception err) {
      promise.reject(err.getMessage());
    }
  }

  @ReactMethod
  public void getCurrent(final Callback success, final Callback error) {

    Log.i("ReactMethod", "Requesting Current");

    try {

      // A new location and a timeout both answer through success. On timeout, the location the
      // provider hands back is mapped as it is.
      new SingleShotLocationProvider().requestSingleUpdate(getCurrentActivity(),
        new SingleShotLocationProvider.LocationCallback() {
          @Override
          public void onNewLocationAvailable(Location location) {
            try {

              BackgroundLocation backgroundLocation = new BackgroundLocation(location);

              success.invoke(backgroundLocation.mapped());

            } catch (Exception err) {
              error.invoke(err.getMessage());
              Log.e("GetCurrent: error", err.getMessage());
            }
          }

          @Override
          public void onLocationTimeout(Location location) {

            try {

              BackgroundLocation backgroundLocation = new BackgroundLocation(location);
              success.invoke(backgroundLocation.mapped());

            } catch (Exception err) {
              error.invoke(err.getMessage());
              Log.e("GetCurrent: error", err.getMessage());
            }
          }
        }
      );

    } catch (Exception err) {

      // Reached only if the request throws synchronously. A bound service then supplies
      // requestCurrentLocation; otherwise the error callback gets the message.
      Log.e("GetCurrent: error", String.valueOf(err.getStackTrace()));

      if (mLocationService != null) {
        BackgroundLocation bgLoc = new BackgroundLocation(mLocationService.requestCurrentLocation());
        success.invoke(bgLoc.mapped());
      } else {
        error.invoke(err.getMessage());
      }
    }
  }

  @ReactMethod
  public void getPermissions(Callback success) {

    Log.d(TAG, "Location services enabled check");

    // Refreshes the cached fields without emitting anything, so a change seen here will not be
    // reported again by onHostResume.
    mValidLocationPermissions = hasLocationPermission();
    mValidLocationService = hasLocationServiceEnabled();

    WritableMap map = Arguments.createMap();

    map.putBoolean("permission", mValidLocationPermissions);
    map.putBoolean("settings", mValidLocationService);

    success.invoke(map);
  }

  @ReactMethod
  public void showAppSettings() {

    // Permission is checked first. Only when permission is granted but GPS is off does the
    // location-source screen open; when both are fine nothing happens.
    if (!this.hasLocationPermission()) {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setData(Uri.parse("package:" + getCurrentActivity().getApplicationContext().getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added.
      getCurrentActivity().getApplicationContext().startActivity(intent);
    } else if (!this.hasLocationServiceEnabled()) {
      Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      getCurrentActivity().startActivity(intent);
    }
  }

  private BroadcastReceiver locationModeChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
        try {
          LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
          boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
          boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

          // Counts either GPS or network as enabled, whereas hasLocationServiceEnabled counts GPS
          // alone.
          boolean isValid = gps_enabled || network_enabled;

          if (mValidLocationService != isValid) {
            mValidLocationService = isValid;
            sendPermissionChangeEvent();
          }
        } catch (Exception ex) {
          Log.e("Error", ex.getMessage());
        }
      }
    }
  };

  private void watchLocationMode() {

    if (mIsLocationModeChangeReceiverRegistered) {
      return;
    }

    Log.i(TAG, "watchLocationMode: STARTING");

    IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
    // Registered on the current activity, and unregisterLocationModeChangeReceiver later
    // unregisters through getCurrentActivity.
    mIsLocationModeChangeReceiverRegistered = true;
    getCurrentActivity().registerReceiver(locationModeChangedReceiver, filter);
  }

  @ReactMethod
  public void shouldAskPermission(Promise promise) {

    mValidLocationPermissions = hasLocationPermission();
    mValidLocationService = hasLocationServiceEnabled();

    // Resolves true if either check fails; for example, permission granted with GPS off gives
    // true.
    promise.resolve(!mValidLocationPermissions || !mValidLocationService);
  }

  @ReactMethod
  public void askPermission(final Promise promise) {

    // Any dialog this method shows sets the flag until one of its buttons is pressed.
    if (mPermissionDialogShown) {
      promise.reject("A permission dialog is already shown");
      return;
    }

    // Before configure, the default prompts are shown.
    final Config config = mConfig != null ? mConfig : new Config();
    final AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());

    if (ContextCompat.checkSelfPermission(getCurrentActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

      WritableNativeMap result = new WritableNativeMap();
      // The promise waits here under request code 1009 until onRequestPermissionsResult resolves
      // it after the system permission dialog.
      requestPromises.put(ENABLE_LOCATION_SERVICES, promise);
      requestResults.put(ENABLE_LOCATION_SERVICES, result);

      if (ActivityCompat.shouldShowRequestPermissionRationale(this.getCurrentActivity(),
              Manifest.permission.ACCESS_FINE_LOCATION)) {

        // Show an expanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        mPermissionDialogShown = true;

        // The explanation dialog cannot be cancelled, so only its ok button, which requests the
        // permission, closes it.
        builder.setMessage(config.getPermissionsChangePrompt())
          .setTitle(getApplicationName(this.getCurrentActivity().getApplicationContext()))
          .setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              ActivityCompat.requestPermissions(getCurrentActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                ENABLE_LOCATION_SERVICES);

              mPermissionDialogShown = false;
              dialog.dismiss();
            }
          })
          .setCancelable(false);

        builder.create().show();

      } else {

        ActivityCompat.requestPermissions(getCurrentActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                ENABLE_LOCATION_SERVICES);
      }

      // Location settings are not checked on this path; a later call handles them once the
      // permission is granted.
      return;
    }

    // Uses the cached value rather than a fresh check. onHostResume, getPermissions,
    // shouldAskPermission and the receiver keep it up to date.
    if (!mValidLocationService) {

      mPermissionDialogShown = true;

      // The settings prompt is parsed as HTML. Both buttons resolve true, so the real outcome
      // reaches JS only through a later PermissionChanged event.
      builder.setMessage(Html.fromHtml(config.getSettingsChangePrompt()))
        .setPositiveButton("ok",
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              getCurrentActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                ENABLE_LOCATION_SERVICES);
              mPermissionDialogShown = false;
              dialog.dismiss();
              promise.resolve(true);
            }
          })
        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
          @Override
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

  protected void startAndBindBackgroundService() {
    this.startBackgroundService();
    this.doBindService();
  }

  protected void startBackgroundService() {
    // A successful earlier start is not repeated.
    if (mIsLocationServiceRunning) {
      return;
    }

    // A leftover service reference from an earlier run is force-stopped before the new start.
    if (mLocationService != null) {
      mLocationService.forceStop();
      mLocationService = null;
      mIsLocationServiceRunning = false;
    }

    Log.i(TAG, "Starting bg service");

    try {
      Activity activity = getCurrentActivity();
      Intent locationServiceIntent = new Intent(activity, LocationService.class);
      locationServiceIntent.putExtra("config", mConfig);
      locationServiceIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
      activity.startService(locationServiceIntent);
      // The flag is set only when startService did not throw. Errors are logged and swallowed, so
      // startAndBindBackgroundService goes on to bind anyway.
      mIsLocationServiceRunning = true;
    } catch (Exception err) {
      Log.e(TAG, err.getMessage());
    }
  }

  protected void stopAndUnbindBackgroundService() {
    this.stopBackgroundService();
    this.doUnbindService();
  }

  protected void stopBackgroundService() {
    // Mirrors startBackgroundService: a stop with nothing running returns at once.
    if (!mIsLocationServiceRunning) {
      return;
    }

    Log.i(TAG, "Stopping bg service");

    try {
      Activity activity = getCurrentActivity();
      activity.stopService(new Intent(activity, LocationService.class));
      mIsLocationServiceRunning = false;
    } catch (IllegalArgumentException e) {
      Log.e(TAG, String.valueOf(e));
    }
  }

  protected void unregisterLocationModeChangeReceiver() {
    if (mIsLocationModeChangeReceiverRegistered) {
      try {
        Log.i(TAG, "watchLocationMode: STOPPING");
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The flag then stays true.
        getCurrentActivity().unregisterReceiver(locationModeChangedReceiver);
        mIsLocationModeChangeReceiverRegistered = false;
      } catch (IllegalArgumentException e) {
        Log.e(TAG, String.valueOf(e));
      }
    }
  }

  void doBindService() {
    // mIsBound becomes true only on connect, so calls made before the connection arrives all get
    // through this check.
    if (mIsBound) {
      return;
    }

    mMessenger = new Messenger(new TrackerEventHandler(this));
    Activity activity = getCurrentActivity();
    Intent locationServiceIntent = new Intent(activity, LocationService.class);
    locationServiceIntent.putExtra("config", mConfig);

    // Without BIND_AUTO_CREATE this bind does not create the service. onServiceConnected arrives
    // once the service is running, for example after startBackgroundService.
    activity.bindService(locationServiceIntent, mConnection, Context.BIND_IMPORTANT);
  }

  void doUnbindService() {
    if (mIsBound && mLocationService != null) {
      try {
        getCurrentActivity().unbindService(mConnection);
        mIsBound = false;
      } catch (IllegalArgumentException e) {
        Log.e(TAG, String.valueOf(e));
      }
    }
  }


  private ServiceConnection mConnection = new ServiceConnection() {
    // The binder cast holds because LocationService returns its LocalBinder. The notification is
    // shown on every connect, unless toggleNotification last hid it.
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The cast holds because LocationService returns its LocalBinder, and the notification is
      // applied on every connect.
      LocationService.LocalBinder b = (LocationService.LocalBinder) binder;
      mLocationService = b.getService();
      mLocationService.registerClient(LocationTrackerModule.this);
      mIsBound = true;
      mLocationService.toggleNotification(mShowNotification);
    }

    public void onServiceDisconnected(ComponentName className) {
      // Called when the service's process is gone; the reference and binding flag are cleared so
      // stop and isTracking see it as unbound.
      mLocationService.unregisterClient();
      Log.i(TAG, "Disonnected ");

      mLocationService = null;
      mIsBound = false;
    }
  };

  public static String getApplicationName(Context context) {
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    int stringId = applicationInfo.labelRes;
    // labelRes of 0 means the label is not a resource, so nonLocalizedLabel is used instead.
    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
  }

  public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes that askPermission did not register are ignored.
    if (!requestPromises.containsKey(requestCode) || !requestResults.containsKey(requestCode))
      return;
    // Resolves true whatever grantResults says. Removing both entries makes a repeated result for
    // the same code a no-op.
    requestPromises.get(requestCode).resolve(true);

    requestPromises.remove(requestCode);
    requestResults.remove(requestCode);
  }

  public void sendEvent(String eventName, @Nullable WritableMap params) {
    // Events are dropped when no JavaScript instance is active.
    if (getReactApplicationContext().hasActiveCatalystInstance()) {
      getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
    }
  }

  private void sendPermissionChangeEvent() {
    WritableMap map = Arguments.createMap();
    map.putBoolean("permission", mValidLocationPermissions);
    map.putBoolean("settings", mValidLocationService);

    if (getReactApplicationContext().hasActiveCatalystInstance()) {
      sendEvent(PERMISSION_EVENT, map);
    }
  }

  private void sendAppClosedEvent() {
    Log.i(TAG, "SEND APP CLOSED EVENT");

    WritableMap map = Arguments.createMap();

    // Milliseconds since the epoch, sent as a double.
    map.putDouble("time", new Date().getTime());

    if (getReactApplicationContext().hasActiveCatalystInstance()) {
      sendEvent(APP_CLOSED_EVENT, map);
    }
  }

  public boolean hasLocationServiceEnabled() {
    try {
      LocationManager locationManager = (LocationManager) getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
      // Checks the GPS provider only. Any exception, such as having no current activity, gives
      // false.
      return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception ex) {
      return false;
    }
  }

  public boolean hasLocationPermission() {
    try {
      return ContextCompat.checkSelfPermission(getCurrentActivity(),
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Used both as the permission request code and as the request code for the location-settings
   * activity.
   */
  private static final int ENABLE_LOCATION_SERVICES = 1009;
}
