package com.dorvitra;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.dorvitra.modules.geolocation.TrackerEventHandler;
import com.dorvitra.modules.tracker.LocationUpdatesService;
import com.dorvitra.modules.tracker.TrackerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackerModuleTest {
    private final Host host = new Host();
    private final List<Object> results = new ArrayList<>();
    private final Callback callback = args -> results.add(args.length == 0 ? null : args[0]);

    /** What isCapturing reports, from this module and from a new one. */
    private List<Object> capturing(TrackerModule tracker) {
        tracker.isCapturing(args -> results.add(((ReadableMap) args[0]).toHashMap()));
        new TrackerModule(host.context).isCapturing(args -> results.add(((ReadableMap) args[0]).getBoolean("isCapturing")));
        return results.subList(results.size() - 2, results.size());
    }

    @Test
    public void capturingSendsEachFixUntilStoppedAndTheFlagPersists() {
        host.grantLocation();
        TrackerModule tracker = new TrackerModule(host.context);
        tracker.configure(Arguments.createMap());
        ServiceController<LocationUpdatesService> service = host.serve(LocationUpdatesService.class);
        tracker.start(callback, callback);
        host.start(service);
        tracker.startCapturing(callback, callback);
        host.fix(51.5, -0.12, 10);
        List<?> changes = host.events(TrackerEventHandler.LOCATION_EVENT);
        assertEquals(1, changes.size());
        assertEquals(51.5, ((ReadableMap) changes.get(0)).getDouble("latitude"), 0);
        assertEquals(List.of(Map.of("isRunning", true, "isCapturing", true), true), capturing(tracker));

        tracker.stopCapturing();
        host.fix(51.6, -0.12, 10);
        assertEquals(1, host.events(TrackerEventHandler.LOCATION_EVENT).size());
        assertEquals(List.of(Map.of("isRunning", true, "isCapturing", false), false), capturing(tracker));
    }

    @Test
    public void toggleNotificationWithoutABoundServiceRejects() {
        new TrackerModule(host.context).toggleNotification(true, new Promise() {
            public void resolve(Object value) {
                results.add(value);
            }

            public void reject(String message) {
                results.add("rejected");
            }
        });
        assertEquals(List.of("rejected"), results);
    }
}
