/*
 * Stand-in for React Native, which this plug-in is loaded by: the served react-android needs its
 * native libraries, which a JVM cannot load, so only the members that this project calls are here.
 */
package com.facebook.react.bridge;

/** Told when the host activity resumes, pauses and is destroyed. */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
