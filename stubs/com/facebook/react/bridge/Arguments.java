/*
 * Stand-in for React Native, which this plug-in is loaded by: the served react-android needs its
 * native libraries, which a JVM cannot load, so only the members that this project calls are here.
 */
package com.facebook.react.bridge;

/** Makes the maps that go to JavaScript. */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
