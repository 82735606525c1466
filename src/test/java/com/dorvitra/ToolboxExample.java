package com.dorvitra;

import android.content.Intent;
import android.os.BatteryManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ViewManager;
import com.dorvitra.modules.battery.DeviceBatteryModule;
import com.dorvitra.modules.geolocation.LocationService;
import com.dorvitra.modules.geolocation.LocationTrackerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's example: an app that lists ToolboxPackage, with Robolectric as the device and
 * Host doing React Native's part. It calls a few jobs as JavaScript would and prints what
 * JavaScript receives. Run it with: mvn -q test -Dtest=ToolboxExample
 */
@RunWith(RobolectricTestRunner.class)
public class ToolboxExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.print = true;
        System.out.println("JS modules: " + host.modules.keySet());
        for (ViewManager manager : new ToolboxPackage().createViewManagers(host.context)) {
            System.out.println("JS view manager: " + manager.getName());
        }

        // The device's battery: 80 of 100, charging.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        DeviceBatteryModule battery = host.module("BatteryManager");
        battery.getBatteryInfo(args -> System.out.println("JS <- getBatteryInfo " + args[0]));

        ToolboxAppModule app = host.module("ToolboxApp");
        app.setCookiesFromResponse("https://example.test/", "session=42; Path=/", args -> { });
        app.setCookiesFromResponse("https://example.test/", "theme=dark", args -> { });
        app.getCookies("https://example.test/", args -> System.out.println("JS <- getCookies " + args[1]));

        host.grantLocation();
        LocationTrackerModule tracker = host.module("LocationTracker");
        WritableMap options = Arguments.createMap();
        options.putString("notificationTitle", "Example trip");
        tracker.configure(options);
        ServiceController<LocationService> service = host.serve(LocationService.class);
        tracker.start(args -> System.out.println("JS <- start " + args[0]),
                args -> System.out.println("JS <- start error " + args[0]));
        host.start(service);
        // One GPS fix from the device.
        host.fix(52.52, 13.405, 6);
    }
}
