/*
 * Turns messages from LocationService into JavaScript events through the module's sendEvent. A
 * location update becomes a map of the location with battery, optional activities and
 * isStationary. An error message becomes an Error event with the given text. Any failure while
 * converting an update is reported as an Error event too.
 */
package com.dorvitra.modules.geolocation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.dorvitra.modules.data.BackgroundLocation;
import com.dorvitra.modules.data.BatteryStatus;
import com.dorvitra.modules.geolocation.providers.ActivityRecognitionLocationProvider;

import java.util.ArrayList;

public class TrackerEventHandler extends Handler {

  /**
   * Uses the module's class name, so logs from both classes share one tag.
   */
  public static final String TAG = LocationTrackerModule.class.getSimpleName();

  public static final String LOCATION_EVENT = "LocationTracker@Changed";

  public static final String ERROR_EVENT = "LocationTracker@Error";

  public static final String PERMISSION_EVENT = "LocationTracker@PermissionChanged";
  private LocationTrackerModule locationTrackerModule;

  public TrackerEventHandler(LocationTrackerModule locationTrackerModule) {
    // The no-argument Handler constructor uses the Looper of the thread that creates it, which is
    // the thread running doBindService.
    super();
    this.locationTrackerModule = locationTrackerModule;
  }

  @Override
  public void handleMessage(Message msg) {

    switch (msg.what) {
      case LocationService.MSG_LOCATION_UPDATE:
        try {
          Log.d(TAG, "Sending location to webview");
          Bundle data = msg.getData();
          // The class loader must be set before getParcelable, so the app's own Parcelable classes
          // can be unmarshalled.
          data.setClassLoader(LocationService.class.getClassLoader());
          BackgroundLocation location = data.getParcelable("location");
          BatteryStatus battery = data.getParcelable("battery");

          // A missing location or battery throws here, and the catch turns it into an Error event.
          WritableMap params = location.mapped();
          params.putMap("battery", battery.mapped());

          ArrayList activities = data.getParcelableArrayList("activities");
          if (activities != null) {
            params.putMap("activities", ActivityRecognitionLocationProvider.getProbableActivityMap(activities));
          }
          params.putBoolean("isStationary", data.getBoolean("isStationary"));

          sendEvent(LOCATION_EVENT, params);
        } catch (Exception err) {
          Log.w(TAG, "Error converting message to json");
          WritableMap error = Arguments.createMap();
          error.putString("message", "Error converting message to json");
          error.putString("detail", err.getMessage());
          sendEvent(ERROR_EVENT, error);
        }
        // Returns before super.handleMessage; MSG_ERROR breaks and does reach it, as do all
        // unknown codes.
        return;
      case LocationService.MSG_ERROR:
        try {
          Log.d(TAG, "Sending error to webview");
          Bundle data = msg.getData();

          WritableMap error = Arguments.createMap();
          error.putString("message", data.getString("error"));
          sendEvent(ERROR_EVENT, error);
        } catch (Exception ex) {
          Log.e(TAG, ex.getMessage());
        }
        break;
    }

    super.handleMessage(msg);
  }

  protected void sendEvent(String eventName, WritableMap params) {
    this.locationTrackerModule.sendEvent(eventName, params);
  }
}
