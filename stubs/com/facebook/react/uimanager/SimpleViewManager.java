/*
 * Stand-in for React Native, which this plug-in is loaded by: the served react-android needs its
 * native libraries, which a JVM cannot load, so only the members that this project calls are here.
 */
package com.facebook.react.uimanager;

import android.view.View;

/** A ViewManager of views without children. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
