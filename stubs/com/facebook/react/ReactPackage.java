/*
 * Stand-in for React Native, which this plug-in is loaded by: the served react-android needs its
 * native libraries, which a JVM cannot load, so only the members that this project calls are here.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/** What an app lists among its packages; React Native asks it for modules and view managers. */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
