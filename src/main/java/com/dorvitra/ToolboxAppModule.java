/*
 * Exposes app-level helpers to JavaScript under the name ToolboxApp. It keeps the screen awake by
 * setting window flags on the current activity. It reads, writes and clears cookies through one
 * ForwardingCookieHandler built with the module. The cookie methods answer through Node-style
 * callbacks, with null as the first (error) argument and any result second, while the two bulk
 * cookie calls throw instead. The lifecycle callbacks only log.
 */
package com.dorvitra;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.network.ForwardingCookieHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolboxAppModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = ToolboxAppModule.class.getSimpleName();

    private ForwardingCookieHandler cookieHandler;

    private static String uniqueID = null;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * Registering as a lifecycle listener is what lets the host resume, pause and destroy
     * callbacks below reach this module.
     */
    public ToolboxAppModule(ReactApplicationContext context) {
        super(context);
        cookieHandler = new ForwardingCookieHandler(context);
        context.addLifecycleEventListener(this);

        Log.i(TAG, "initializing plugin");
    }

    @Override
    public String getName() {
        // JavaScript finds this module by this name on the native modules object.
        return "ToolboxApp";
    }

    @Override
    public void onHostResume() {
        // Activity `onResume`
        Log.i(TAG, "App will be resumed");
    }

    @Override
    public void onHostPause() {
        // Activity `onPause`
        Log.i(TAG, "App will be paused");
    }

    @Override
    public void onHostDestroy() {
        // Activity `onDestroy`
        Log.i(TAG, "Destroying plugin");
    }

    /**
     * Prevents the device screen from going to sleep
     */
    @ReactMethod
    public void keepAwake() {
        // With no current activity there is no window to flag, so the call does nothing and
        // reports nothing.
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            // Window flags must be changed on the UI thread, and bridge methods run on another
            // thread, so the change is posted there.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    @ReactMethod
    public void letSleep() {
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    @ReactMethod
    public void setCookies(ReadableMap cookies, Callback callback) throws Exception {
        throw new Exception("Cannot call on android, try setFromResponse");
    }

    @ReactMethod
    public void setCookiesFromResponse(String url, String cookie, Callback callback) throws URISyntaxException, IOException {
        // The single cookie string is wrapped as a Set-cookie response header, so the handler
        // stores it as if a server had sent it for this URL.
        Map<String, List<String>> map = new HashMap<>();
        map.put("Set-cookie", Collections.singletonList(cookie));
        // A malformed URL throws here, before anything is stored, and the callback is then never
        // invoked.
        URI uri = new URI(url);
        cookieHandler.put(uri, map);
        callback.invoke(null, null);
    }

    @ReactMethod
    public void getAllCookies(Callback callback) throws Exception {
        throw new Exception("Cannot get all cookies on android, try getCookieHeader(url)");
    }

    @ReactMethod
    public void getCookies(String url, Callback callback) throws URISyntaxException, IOException {
        URI uri = new URI(url);
        // The handler returns the Cookie request header it would send to this URI, and a missing
        // entry means no cookies match.
        Map<String, List<String>> map = cookieHandler.get(uri, new HashMap<String, List<String>>());
        List<String> list = map.get("Cookie");
        WritableMap cookies = Arguments.createMap();
        if(list != null) {
            String headers = list.get(0);
            // Only the first header value is parsed. For "a=1; b=x=y; flag" the split on
            // semicolons and then on the first equals sign gives a -> 1 and b -> x=y, and skips
            // flag because it has no value. Only the key is trimmed.
            for (String header : headers.split(";")) {
                String[] pair = header.split("=", 2);
                if(pair.length > 1){
                    String key = pair[0];
                    String value = pair[1];
                    cookies.putString(key.trim(), value);
                }
            }
        }
        callback.invoke(null, cookies);
    }

    @ReactMethod
    public void clearAllCookies(Callback callback) {
        // The handler's completion arguments are dropped, and JavaScript is answered with (null,
        // null) once clearing finishes.
        cookieHandler.clearCookies(new Callback()
            {
                public void invoke(Object ...args)
                {
                    callback.invoke(null, null);
                }
            });
    }
}
