/*
 * Checks what ToolboxPackage registers and the behaviour of its app and battery modules. A Host
 * supplies the activity, the context and the modules by name. Battery state comes from sticky
 * ACTION_BATTERY_CHANGED broadcasts, with scale 100, that are idled so registered receivers run
 * before assertions. Cookie calls report through callbacks into one list, so an index marks which
 * call produced an entry.
 */
package com.dorvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.WindowManager;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;
import com.dorvitra.modules.battery.DeviceBatteryModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ToolboxPackageTest {
    private final Host host = new Host();

    private void battery(int level, int status) {
        // The scale is 100, so level 45 should read as level 0.45 and percent 45.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        // Idling delivers the broadcast to any registered receiver before the caller asserts.
        Host.idle();
    }

    @Test
    public void registersTheModulesAndTheWebViewManager() {
        // The module names are compared as sorted sets, so their order does not matter.
        assertEquals(new TreeSet<>(List.of("BatteryManager", "LocationTracker", "ToolboxApp", "ToolboxDevice", "WebView")),
                new TreeSet<>(host.modules.keySet()));
        List<ViewManager> managers = new ToolboxPackage().createViewManagers(host.context);
        assertEquals(1, managers.size());
        // Exactly one view manager is registered, named MAWebView.
        assertEquals("MAWebView", managers.get(0).getName());
    }

    @Test
    public void keepAwakeAndLetSleepSetAndClearTheWindowFlag() {
        ToolboxAppModule app = host.module("ToolboxApp");
        // keepAwake sets FLAG_KEEP_SCREEN_ON on the host activity's window, and letSleep clears
        // it.
        app.keepAwake();
        int flags = host.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        app.letSleep();
        flags = host.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void cookiesFromResponsesComeBackAsAMapUntilCleared() throws Exception {
        ToolboxAppModule app = host.module("ToolboxApp");
        List<Object> results = new ArrayList<>();
        String url = "https://example.test/account";
        // The value "a=b" is expected back whole, so only the first '=' separates name from value.
        app.setCookiesFromResponse(url, "session=a=b", args -> results.add(args[0]));
        // Attributes after ';', such as Path, are not returned as cookies.
        app.setCookiesFromResponse(url, "theme=dark; Path=/", args -> results.add(args[0]));
        app.getCookies(url, args -> results.add(((ReadableMap) args[1]).toHashMap()));
        // Index 2 holds the map, because each setCookiesFromResponse call adds one entry first.
        assertEquals(Map.of("session", "a=b", "theme", "dark"), results.get(2));

        app.clearAllCookies(args -> results.add(args[0]));
        app.getCookies(url, args -> results.add(((ReadableMap) args[1]).toHashMap()));
        assertEquals(new HashMap<>(), results.get(4));
        // Five entries means every call answers exactly once, and after clearing, getCookies gives
        // an empty map.
        assertEquals(5, results.size());

        // setCookies with null and getAllCookies are both expected to throw.
        assertThrows(Exception.class, () -> app.setCookies(null, args -> { }));
        assertThrows(Exception.class, () -> app.getAllCookies(args -> { }));
    }

    @Test
    public void batteryInfoAndChargingReadTheStickyBroadcast() {
        battery(45, BatteryManager.BATTERY_STATUS_CHARGING);
        DeviceBatteryModule module = host.module("BatteryManager");
        List<Object> results = new ArrayList<>();
        module.getBatteryInfo(args -> results.add(args[0]));
        ReadableMap info = (ReadableMap) results.get(0);
        assertEquals(0.45, info.getDouble("level"), 1e-6);
        assertEquals(45.0, info.getDouble("percent"), 1e-4);
        assertTrue(info.getBoolean("isCharging"));

        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING);
        module.isCharging(Host.promise(results));
        // isCharging reads the newer sticky broadcast, which is now discharging.
        assertEquals(false, results.get(1));
    }

    @Test
    public void batteryEventsFollowRegistrationAndStopAfterUnregistration() {
        DeviceBatteryModule module = host.module("BatteryManager");
        module.registerBatteryStateReceiver();
        // Events are cleared after registering, so only the broadcast below counts.
        host.events.clear();
        battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING);
        List<?> changes = host.events(DeviceBatteryModule.EVENT_NAME);
        // One broadcast gives one event, carrying percent 30.
        assertEquals(1, changes.size());
        assertEquals(30.0, ((ReadableMap) changes.get(0)).getDouble("percent"), 1e-4);

        module.unregisterBatteryStateReceiver();
        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // After unregistering, a new broadcast adds no event.
        assertEquals(1, host.events(DeviceBatteryModule.EVENT_NAME).size());
    }
}
