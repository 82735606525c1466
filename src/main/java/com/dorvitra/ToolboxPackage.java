/*
 * Declares what this package adds to React Native: five native modules that share the given
 * context and one web view manager, each created fresh on every call. The two static methods are
 * relays that the host activity has to call from its own permission and activity-result callbacks,
 * so that the web view and location code see those results.
 */
package com.dorvitra;

import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.dorvitra.modules.battery.DeviceBatteryModule;
import com.dorvitra.modules.geolocation.LocationTrackerModule;
import com.dorvitra.modules.webview.WebViewModule;
import com.dorvitra.modules.webview.components.MAWebViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToolboxPackage implements ReactPackage {

    private MAWebViewManager viewManager;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // List order is only registration order, and each module receives the same context.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new LocationTrackerModule(reactContext));
        modules.add(new DeviceBatteryModule(reactContext));
        modules.add(new ToolboxAppModule(reactContext));
        modules.add(new ToolboxDeviceModule(reactContext));
        modules.add(new WebViewModule(reactContext));
        return modules;
    }

    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // No JavaScript modules are declared, so an empty list is returned.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        viewManagers.add(new MAWebViewManager());
        return viewManagers;
    }

    public static void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults
    ) {
        // Every permission result goes to both handlers in this order, whatever its request code.
        MAWebViewManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationTrackerModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        // Activity results go to the web view manager alone.
        MAWebViewManager.onActivityResult(requestCode, resultCode, data);
    }
}
