/*
 * Stand-in for React Native, which this plug-in is loaded by: the served react-android needs its
 * native libraries, which a JVM cannot load, so only the members that this project calls are here.
 */
package com.facebook.react.uimanager;

import android.view.View;

/** Makes the native views that JavaScript names; props reach the @ReactProp setters. */
public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** The host's call: a new view for a component of this manager's name. */
    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }
}
