/*
 * Robolectric tests that drive TrackerModule as JavaScript would and check what it reports back.
 * Every callback and promise in the tests writes into one shared results list, and each test
 * asserts on that list's order. The tests cover four things: location fixes become location events
 * only while capturing, the capturing flag carries over to a fresh module, configure restarts a
 * running service with its new options, and the permission prompts.
 */
package com.dorvitra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.dorvitra.modules.geolocation.TrackerEventHandler;
import com.dorvitra.modules.tracker.LocationUpdatesService;
import com.dorvitra.modules.tracker.TrackerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackerModuleTest {
    private final Host host = new Host();
    private final List<Object> results = new ArrayList<>();
    /**
     * Records the first argument, or null when invoked with none, so calls with no arguments still
     * leave one entry.
     */
    private final Callback callback = args -> results.add(args.length == 0 ? null : args[0]);
    /**
     * A resolve records its value and any rejection records the string "rejected", so both
     * outcomes land in the same ordered list.
     */
    private final Promise promise = new Promise() {
        public void resolve(Object value) {
            results.add(value);
        }

        public void reject(String message) {
            results.add("rejected");
        }
    };

    /** What isCapturing reports, from this module and from a new one. */
    private List<Object> capturing(TrackerModule tracker) {
        // Records this module's full status map, then only the boolean from a brand-new module;
        // the second entry is true only if the flag outlives the instance.
        tracker.isCapturing(args -> results.add(((ReadableMap) args[0]).toHashMap()));
        new TrackerModule(host.context).isCapturing(args -> results.add(((ReadableMap) args[0]).getBoolean("isCapturing")));
        // The last two entries are exactly the two values recorded just above.
        return results.subList(results.size() - 2, results.size());
    }

    @Test
    public void capturingBeforeTheServiceConnectsSendsEachFixUntilStoppedAndTheFlagPersists() {
        host.grantLocation();
        TrackerModule tracker = new TrackerModule(host.context);
        tracker.configure(Arguments.createMap());
        host.serve(LocationUpdatesService.class);
        tracker.startCapturing(callback, callback);
        // One fix must yield exactly one location event, with the latitude passed through
        // unchanged.
        host.fix(51.5, -0.12, 10);
        List<?> changes = host.events(TrackerEventHandler.LOCATION_EVENT);
        assertEquals(1, changes.size());
        assertEquals(51.5, ((ReadableMap) changes.get(0)).getDouble("latitude"), 0);
        assertEquals(List.of(Map.of("isRunning", true, "isCapturing", true), true), capturing(tracker));

        tracker.stopCapturing();
        // After stopping, this fix adds no event, yet the status still shows the service running.
        host.fix(51.6, -0.12, 10);
        assertEquals(1, host.events(TrackerEventHandler.LOCATION_EVENT).size());
        assertEquals(List.of(Map.of("isRunning", true, "isCapturing", false), false), capturing(tracker));
    }

    @Test
    public void configureWhileRunningRestartsTheServiceWithTheNewOptions() {
        TrackerModule tracker = new TrackerModule(host.context);
        tracker.configure(Arguments.createMap());
        ServiceController<LocationUpdatesService> service = host.serve(LocationUpdatesService.class);
        tracker.start(callback, callback);
        // Starting the service again after the second configure is what picks up the new
        // notification title.
        host.start(service);
        WritableMap options = Arguments.createMap();
        options.putString("notificationTitle", "Trip");
        tracker.configure(options);
        host.start(service);
        tracker.toggleNotification(true, promise);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Trip", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void toggleNotificationWithoutABoundServiceRejects() {
        // No service was served here, so the promise is rejected and nothing else is recorded.
        new TrackerModule(host.context).toggleNotification(true, promise);
        assertEquals(List.of("rejected"), results);
    }

    @Test
    public void askPermissionBeforeConfigureOffersTheSettingsAndSettlesWhenNothingIsMissing() {
        TrackerModule tracker = new TrackerModule(host.context);
        host.grantLocation();
        tracker.askPermission(promise);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the queued main-thread work so the promise settles before the next step.
        Host.idle();
        LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // With location granted and the network provider enabled, nothing is missing, so the
        // expected results are true, then false, then true.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tracker.shouldAskPermission(promise);
        tracker.askPermission(promise);
        assertEquals(List.of(true, false, true), results);
    }
}
