/*
 * Stand-in for React Native, which this plug-in is loaded by: the served react-android needs its
 * native libraries, which a JVM cannot load, so only the members that this project calls are here.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

/** The context modules share: the current activity, its lifecycle and the JavaScript side. */
public class ReactContext extends ContextWrapper {
    private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleEventListeners =
            new CopyOnWriteArraySet<>();
    private CatalystInstance catalystInstance;
    private WeakReference<Activity> currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithInstance(CatalystInstance catalystInstance) {
        this.catalystInstance = catalystInstance;
    }

    public boolean hasActiveCatalystInstance() {
        return catalystInstance != null;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (catalystInstance == null) {
            throw new IllegalStateException("No JavaScript instance is running");
        }
        return catalystInstance.getJSModule(jsInterface);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }
}
