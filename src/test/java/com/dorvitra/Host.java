package com.dorvitra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, as a React Native app plays it: the app's launcher activity, a
 * ReactApplicationContext whose JavaScript side keeps (and may print) each event it receives,
 * ToolboxPackage's modules, the activity's resume, and Android's part in running a service.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<Activity> activityController;
    public final Activity activity;
    public final ReactApplicationContext context = new ReactApplicationContext(app);
    public final Map<String, NativeModule> modules = new HashMap<>();
    public final List<Object[]> events = new ArrayList<>();
    public boolean print;

    public Host() {
        ComponentName launcher = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        activityController = Robolectric.buildActivity(Activity.class).setup();
        activity = activityController.get();
        final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
            if (print) {
                System.out.println("JS <- " + name + " " + data);
            }
            events.add(new Object[]{name, data});
        };
        context.initializeWithInstance(new CatalystInstance() {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast(emitter);
            }
        });
        for (NativeModule module : new ToolboxPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        context.onHostResume(activity);
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        return (T) modules.get(name);
    }

    /** The data of each event of that name that JavaScript received. */
    public List<WritableMap> events(String name) {
        List<WritableMap> found = new ArrayList<>();
        for (Object[] event : events) {
            if (event[0].equals(name)) {
                found.add((WritableMap) event[1]);
            }
        }
        return found;
    }

    /** A promise as JavaScript holds it: its value, or its rejection message, goes into results. */
    public static Promise promise(final List<Object> results) {
        return new Promise() {
            public void resolve(Object value) {
                results.add(value);
            }

            public void reject(String message) {
                results.add(message);
            }
        };
    }

    /** Android's part: the service is created, and binding to it connects to its binder. */
    public <S extends Service> ServiceController<S> serve(Class<S> service) {
        ServiceController<S> controller = Robolectric.buildService(service).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                controller.get().onBind(new Intent(app, service)));
        return controller;
    }

    /**
     * Android's part: the service gets the latest intent that the module started (or, with
     * BIND_AUTO_CREATE, bound) it with.
     */
    public void start(ServiceController<?> controller) {
        Intent intent = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            intent = next;
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /** Runs what the main and the background loopers hold. */
    public static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void grantLocation() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A GPS fix, as the device's GPS reports it, ten seconds after the one before. */
    public void fix(double latitude, double longitude, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }
}
