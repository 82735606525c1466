/*
 * Stand-in for React Native, which this plug-in is loaded by: the served react-android needs its
 * native libraries, which a JVM cannot load, so only the members that this project calls are here.
 */
package com.facebook.react.bridge;

/** A JavaScript function handed to a native method. */
public interface Callback {
    void invoke(Object... args);
}
