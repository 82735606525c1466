/*
 * Stand-in for React Native, which this plug-in is loaded by: the served react-android needs its
 * native libraries, which a JVM cannot load, so only the members that this project calls are here.
 */
package com.facebook.react.bridge;

/** The running JavaScript side; the host hands it to ReactContext.initializeWithInstance. */
public interface CatalystInstance {
    <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface);
}
