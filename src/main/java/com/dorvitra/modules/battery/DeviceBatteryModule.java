/*
 * Reports battery state to JavaScript under the name BatteryManager, either on request or as
 * events. A one-shot read builds a BatteryStatus from the application context and returns its
 * mapped form by callback or its charging flag by promise. Registering installs a receiver for
 * battery-changed broadcasts on the current activity, and each broadcast emits the new mapped
 * status as a BatteryStatusChange event. mRegistered and receiverActivity track that single
 * registration, so unregistering, whether from JavaScript or on host destroy, detaches it from the
 * same activity.
 */
package com.dorvitra.modules.battery;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dorvitra.modules.data.BatteryStatus;

public class DeviceBatteryModule extends ReactContextBaseJavaModule implements LifecycleEventListener
{
    /** The event name to trigger from listener. */
    public static final String EVENT_NAME = "BatteryStatusChange";

    public static final String BATTERY_LEVEL_KEY = "level";
    public static final String BATTERY_PERCENT_KEY = "percent";
    public static final String IS_CHARGING_KEY = "isCharging";

    private BroadcastReceiver batteryStateReceiver;
    // The activity that batteryStateReceiver is registered on, which alone can unregister it.
    private Activity receiverActivity;
    private BatteryStatus batteryStatus = null;
    private Intent batteryIntent = null;

    /**
     * True only between a successful registration and the next unregister. Both paths check it, so
     * repeated calls to either do nothing.
     */
    private boolean mRegistered = false;
    private boolean reBind = true;

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
            super.handleMessage(msg);
        }
    }

    public DeviceBatteryModule(ReactApplicationContext reactContext)
    {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName()
    {
        return "BatteryManager";
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        // Dropping the receiver here keeps it from outliving the host activity it was registered
        // on.
        doUnregisterReceiver();
    }

    @ReactMethod
    public void registerBatteryStateReceiver() {
        doRegisterReceiver();
    }

    @ReactMethod
    public void unregisterBatteryStateReceiver() {
        doUnregisterReceiver();
    }

    @ReactMethod
    public void getBatteryInfo(Callback callback)
    {
        // Each read builds a fresh status and overwrites the shared field. It needs a current
        // activity, since getContext goes through it.
        batteryStatus = new BatteryStatus(getContext());
        // Unlike the cookie methods in ToolboxAppModule, the mapped status is the callback's only
        // argument, not a second one after an error slot.
        callback.invoke(batteryStatus.mapped());
    }

    @ReactMethod
    public void isCharging(Promise promise)
    {
        batteryStatus = new BatteryStatus(getContext());
        promise.resolve(batteryStatus.isCharging());
    }

    void doRegisterReceiver() {
        try {
            // Repeated registration does nothing while registered, so at most one receiver is
            // active.
            if (mRegistered) {
                return;
            }

            batteryStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Events are emitted only while the JavaScript runtime is alive, and
                    // broadcasts that arrive otherwise are dropped.
                    if(getReactApplicationContext().hasActiveCatalystInstance()) {
                        System.out.println("BATTERY LEVEL CHANGE DETECTED");
                        batteryStatus = new BatteryStatus(context);
                        WritableMap map = batteryStatus.mapped();
                        getReactApplicationContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit(DeviceBatteryModule.EVENT_NAME, map);
                    }
                }

            };
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // With no current activity this throws. The catch only logs it, and mRegistered stays
            // false so a later call can try again.
            receiverActivity = getCurrentActivity();
            // Battery-changed is a sticky broadcast, so registerReceiver also returns the last
            // such intent, which is kept in batteryIntent.
            batteryIntent = receiverActivity.registerReceiver(batteryStateReceiver, batteryFilter);
            mRegistered = true;
        } catch (Exception e) {
            Log.e(DeviceBatteryModule.class.getSimpleName(), e.getMessage());
        }
    }

    void doUnregisterReceiver() {
        if (mRegistered) {
            if (null != batteryStateReceiver) {
                if (null != receiverActivity) {
                    try {
                        // Unregistering a receiver the activity no longer holds throws
                        // IllegalArgumentException, which is only logged.
                        receiverActivity.unregisterReceiver(batteryStateReceiver);
                    } catch (IllegalArgumentException e) {
                        Log.e(DeviceBatteryModule.class.getSimpleName(), String.valueOf(e));
                    }
                }
            }
            // State is reset even if unregistering failed, so the next register call builds a new
            // receiver.
            receiverActivity = null;
            mRegistered = false;
        }
    }


    protected Activity getActivity() {
        return getCurrentActivity();
    }

    /**
     * This method and getContext both dereference the current activity, so they throw when no
     * activity is attached.
     */
    protected Application getApplication() {
        return getActivity().getApplication();
    }

    protected Context getContext() {
        return getActivity().getApplicationContext();
    }
}
