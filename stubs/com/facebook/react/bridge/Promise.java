/*
 * Stand-in for React Native, which this plug-in is loaded by: the served react-android needs its
 * native libraries, which a JVM cannot load, so only the members that this project calls are here.
 */
package com.facebook.react.bridge;

/** A JavaScript promise handed to a native method. */
public interface Promise {
    void resolve(Object value);

    void reject(String message);
}
