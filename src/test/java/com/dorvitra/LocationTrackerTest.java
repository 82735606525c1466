/*
 * Exercises LocationTrackerModule as JavaScript calls it, with LocationService run by Host in
 * Android's place. track() grants permission, configures, starts tracking and delivers the start
 * intent to the served service. After that, GPS fixes, activity-recognition and connectivity
 * broadcasts go in through Host, and the events, callbacks and notifications that come out are
 * checked. Callback values and errors collect in results, and error events are read back by their
 * message.
 */
package com.dorvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorvitra.modules.geolocation.LocationService;
import com.dorvitra.modules.geolocation.LocationTrackerModule;
import com.dorvitra.modules.geolocation.TrackerEventHandler;
import com.dorvitra.modules.geolocation.providers.ActivityRecognitionLocationProvider;
import com.dorvitra.modules.geolocation.providers.SingleShotLocationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private final Host host = new Host();
    private final LocationTrackerModule tracker = host.module("LocationTracker");
    private final List<Object> results = new ArrayList<>();
    /**
     * This is set by configure(), so any test that uses it must call configure() or track() first.
     */
    private ServiceController<LocationService> service;

    /** JavaScript's configure and start, with the service run as Android runs it. */
    private void track() {
        configure();
        // A success callback appends its value, and an error callback appends it with an "error "
        // prefix, so both can be told apart in one list.
        tracker.start(args -> results.add(args[0]), args -> results.add("error " + args[0]));
        // Host.start hands the service the latest intent the module started it with, then idles
        // the loopers.
        host.start(service);
    }

    private void configure() {
        // The permission is granted before configure so that a later start is not refused for lack
        // of it.
        host.grantLocation();
        WritableMap options = Arguments.createMap();
        options.putString("notificationTitle", "Trip");
        options.putString("notificationText", "Recording your trip");
        tracker.configure(options);
        // Serving after configure registers the service's binder, so the module's bind connects to
        // it.
        service = host.serve(LocationService.class);
    }

    private List<String> errors() {
        List<String> messages = new ArrayList<>();
        for (WritableMap error : host.events(TrackerEventHandler.ERROR_EVENT)) {
            messages.add(error.getString("message"));
        }
        return messages;
    }

    @Test
    public void aFixBecomesOneChangedEventWithTheBattery() {
        track();
        // The start success callback gave true.
        assertEquals(List.of(true), results);
        host.fix(52.52, 13.40, 8);
        List<WritableMap> changes = host.events(TrackerEventHandler.LOCATION_EVENT);
        assertEquals(1, changes.size());
        ReadableMap change = changes.get(0);
        assertEquals(52.52, change.getDouble("latitude"), 0);
        assertEquals(13.40, change.getDouble("longitude"), 0);
        assertEquals(8, change.getDouble("accuracy"), 0);
        // Each change carries a battery map with a percent.
        assertTrue(change.getMap("battery").hasKey("percent"));
        assertFalse(change.getBoolean("isStationary"));
    }

    @Test
    public void startNeedsConfigureAndIsTrackingFollowsStartAndStop() {
        // Start before configure calls the error callback with the configure message and starts no
        // service.
        tracker.start(args -> results.add(args[0]), args -> results.add("error " + args[0]));
        assertNull(shadowOf(host.app).getNextStartedService());
        track();
        tracker.isTracking(args -> results.add(((ReadableMap) args[0]).toHashMap()));
        tracker.stop();
        // After stop, both isRunning and isCapturing are false, and LocationService is stopped.
        tracker.isCapturing(args -> results.add(((ReadableMap) args[0]).toHashMap()));
        assertEquals(List.of("error Plugin not configured. Please call configure method first.", true,
                Map.of("isRunning", true, "isCapturing", true), Map.of("isRunning", false, "isCapturing", false)), results);
        assertEquals(LocationService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void fivePoorFixesGiveOneGpsSignalErrorAndNoLocation() {
        track();
        // Each Host.fix first advances the main looper by ten seconds, so five fixes with accuracy
        // 6000 span about fifty seconds of poor signal.
        for (int i = 0; i < 5; i++) {
            host.fix(52.52, 13.40, 6000);
        }
        assertTrue(host.events(TrackerEventHandler.LOCATION_EVENT).isEmpty());
        // The poor fixes give no location event and only one GPS-signal error, not one per fix.
        assertEquals(1, errors().stream().filter("Can't find GPS Signal"::equals).count());
    }

    @Test
    public void aStillActivityMakesTheNextFixStationary() {
        track();
        Intent delivery = new Intent(ActivityRecognitionLocationProvider.ACTIVITY_ACTION);
        // An activity result of STILL with confidence 90 is packed into the intent extra that
        // ActivityRecognitionResult reads.
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.STILL, 90), System.currentTimeMillis(), 1000);
        SafeParcelableSerializer.serializeToIntentExtra(result, delivery,
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        host.app.sendBroadcast(delivery);
        // Idling delivers the broadcast before the fix, so the fix is already tagged stationary.
        Host.idle();
        host.fix(52.52, 13.40, 8);
        ReadableMap change = host.events(TrackerEventHandler.LOCATION_EVENT).get(0);
        assertTrue(change.getBoolean("isStationary"));
        // The confidences are exposed by activity name under the activities key.
        assertEquals(90, change.getMap("activities").getInt("STILL"));
    }

    @Test
    public void aLostNetworkIsAnErrorAndChangesTheNotification() {
        track();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network with a connectivity broadcast is read as disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertTrue(errors().contains("Network is disconnected"));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // The notification shown last carries the no-network text.
        assertEquals("No Network Connection",
                shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void getCurrentTimesOutWithTheErrorCallbackThenGivesAFix() {
        host.grantLocation();
        tracker.getCurrent(args -> results.add(args[0]), args -> results.add("error"));
        // No fix arrives, so running the main looper for TIMEOUT fires the error callback once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SingleShotLocationProvider.TIMEOUT));
        assertEquals(List.of("error"), results);

        tracker.getCurrent(args -> results.add(args[0]), args -> results.add("error"));
        host.fix(48.85, 2.35, 5);
        // A fix before the timeout reaches the success callback as a location map.
        assertEquals(48.85, ((ReadableMap) results.get(1)).getDouble("latitude"), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SingleShotLocationProvider.TIMEOUT));
        // Running past the timeout adds nothing more, so a delivered fix cancels the timeout.
        assertEquals(2, results.size());
    }

    @Test
    public void toggleNotificationShowsTheConfiguredForegroundNotificationOnceConnected() {
        // Only configure is called here, so tracking is never started.
        configure();
        Promise promise = Host.promise(results);
        // Toggling off before the service starts leaves it with no foreground notification.
        tracker.toggleNotification(false, promise);
        host.start(service);
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        tracker.toggleNotification(true, promise);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Trip", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Toggling on, once connected, shows the configured title and text.
        assertEquals("Recording your trip", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Each toggle resolves its promise with true.
        assertEquals(List.of(true, true), results);
    }
}
