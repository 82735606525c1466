/*
 * Drives the location permission and GPS-settings flow of LocationTrackerModule. The test plays
 * the user's side by granting permissions, switching the GPS provider, clicking dialog buttons and
 * feeding results to ToolboxPackage's static onRequestPermissionsResult. Promise and callback
 * values collect in one results list, in call order, and the permission events JavaScript receives
 * are read back from Host. The last test starts the tracking service and checks what destroying
 * the host does.
 */
package com.dorvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.dorvitra.modules.geolocation.LocationService;
import com.dorvitra.modules.geolocation.LocationTrackerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionsTest {
    /**
     * Each test gets a fresh Host, so permissions, GPS state and events start over.
     */
    private final Host host = new Host();
    private final LocationTrackerModule tracker = host.module("LocationTracker");
    private final List<Object> results = new ArrayList<>();
    private final Promise promise = Host.promise(results);

    /**
     * Idling after the switch lets the provider-change broadcast reach the module before the next
     * assertion.
     */
    private void gps(boolean enabled) {
        LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        Host.idle();
    }

    /**
     * getPermissions appends a map and shouldAskPermission appends a boolean, so the last two
     * entries are this call's answers. The returned subList is a view of results, so it must be
     * compared before results grows again.
     */
    private Object permissions() {
        tracker.getPermissions(args -> results.add(((ReadableMap) args[0]).toHashMap()));
        tracker.shouldAskPermission(promise);
        return results.subList(results.size() - 2, results.size());
    }

    @Test
    public void permissionsAndShouldAskFollowThePermissionAndGps() {
        // At the start there is no permission and GPS is on, so the module should ask.
        assertEquals(List.of(Map.of("permission", false, "settings", true), true), permissions());
        host.grantLocation();
        assertEquals(List.of(Map.of("permission", true, "settings", true), false), permissions());
        gps(false);
        // Permission alone is not enough: with GPS off, shouldAsk turns true again.
        assertEquals(List.of(Map.of("permission", true, "settings", false), true), permissions());
    }

    @Test
    public void askPermissionBeforeConfigureRequestsItOrOffersTheLocationSettings() {
        // Without permission and without a rationale, askPermission asks the activity directly
        // with request code 1009.
        tracker.askPermission(promise);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(1009, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The package's static handler routes the code-1009 result to the pending promise, which
        // resolves true.
        ToolboxPackage.onRequestPermissionsResult(1009, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(true), results);

        // Once a rationale is due, askPermission first shows a dialog titled "Toolbox", and its
        // positive button makes a new request with the same code.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        tracker.askPermission(promise);
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Toolbox", shadowOf(rationale).getTitle().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNotSame(request, shadowOf(host.activity).getLastRequestedPermission());
        assertEquals(1009, shadowOf(host.activity).getLastRequestedPermission().requestCode);

        host.grantLocation();
        // Permission granted and GPS on: this resolves true at once, with no request and no
        // dialog.
        tracker.askPermission(promise);
        assertEquals(List.of(true, true), results);
        gps(false);
        tracker.shouldAskPermission(promise);
        // With GPS off, askPermission offers a dialog whose positive button starts the location
        // source settings for result with code 1009.
        tracker.askPermission(promise);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        List<String> started = new ArrayList<>();
        // This drains every activity started for result, because the settings intent need not be
        // the only one.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(host.activity).getNextStartedActivityForResult()) != null; ) {
            started.add(next.requestCode + " " + next.intent.getAction());
        }
        assertTrue(started.contains("1009 " + Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        // After shouldAsk's true, the askPermission that offered the settings also resolves true,
        // which makes four entries.
        assertEquals(List.of(true, true, true, true), results);
    }

    @Test
    public void showAppSettingsOpensAppDetailsThenLocationSettings() {
        tracker.showAppSettings();
        Intent details = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // Without permission, app details open for this package's URI.
        assertEquals("package:com.dorvitra", details.getDataString());

        host.grantLocation();
        gps(false);
        tracker.showAppSettings();
        // With permission but GPS off, the location source settings open instead.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionChangesAreEventsOnResumeAndOnProviderChanges() {
        // Clearing the events drops whatever Host's own resume emitted, so only this test's
        // changes count.
        host.events.clear();
        host.context.onHostPause();
        host.grantLocation();
        host.context.onHostResume(host.activity);
        host.context.onHostPause();
        host.context.onHostResume(host.activity);
        // The grant between the first pause and resume gives one event; the second resume, with
        // nothing changed, adds none.
        assertEquals(List.of(Map.of("permission", true, "settings", true)), maps());

        gps(false);
        // Switching GPS off emits a second event without any resume.
        assertEquals(Map.of("permission", true, "settings", false), maps().get(1));
    }

    private List<Object> maps() {
        List<Object> maps = new ArrayList<>();
        host.events(LocationTrackerModule.PERMISSION_EVENT).forEach(event -> maps.add(event.toHashMap()));
        return maps;
    }

    @Test
    public void destroyWithStopOnTerminateSendsAppClosedAndStopsTheService() {
        host.grantLocation();
        // An empty options map leaves every Config default in place, and the test expects those
        // defaults to stop tracking on terminate.
        tracker.configure(Arguments.createMap());
        ServiceController<LocationService> service = host.serve(LocationService.class);
        tracker.start(args -> { }, args -> { });
        host.start(service);
        host.context.onHostDestroy();
        // Destroying the host sends exactly one app-closed event and stops LocationService.
        assertEquals(1, host.events(LocationTrackerModule.APP_CLOSED_EVENT).size());
        assertEquals(new Intent(host.app, LocationService.class).getComponent(),
                shadowOf(host.app).getNextStoppedService().getComponent());
    }
}
