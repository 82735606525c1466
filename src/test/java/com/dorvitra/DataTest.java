/*
 * Checks that the data classes keep their values through a Parcel round trip and turn them into
 * the maps JavaScript receives. It also checks that a JSON error and a battery read without a
 * broadcast give fixed results. Each object is rebuilt by roundTrip through its CREATOR and then
 * compared either by its mapped() output or by its getters.
 */
package com.dorvitra;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.dorvitra.modules.data.AutoShutOff;
import com.dorvitra.modules.data.BackgroundLocation;
import com.dorvitra.modules.data.BatteryStatus;
import com.dorvitra.modules.data.Config;
import com.dorvitra.modules.data.JSONErrorFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        // Without setDataPosition(0) the parcel stays at the end of what was written, and the
        // CREATOR would read nothing back.
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void dataSurvivesParcelsAndMapsForJavaScript() {
        WritableMap options = Arguments.createMap();
        options.putString("time", "2026-12-16T18:30:00");
        options.putBoolean("enabled", true);
        // The options give an ISO timestamp whose 18:30 is expected back as "06:30 PM", while
        // enabled passes through unchanged.
        AutoShutOff autoShutOff = roundTrip(AutoShutOff.setFromOptions(options), AutoShutOff.CREATOR);
        assertEquals(Map.of("time", "06:30 PM", "enabled", true), autoShutOff.mapped().toHashMap());

        BatteryStatus battery = new BatteryStatus();
        battery.setLevel(0.25);
        battery.setPercent(25);
        battery.setCharging(true);
        // The int percent 25 comes back from the map as 25.0, because the map holds its numbers as
        // doubles.
        assertEquals(Map.of("level", 0.25, "percent", 25.0, "isCharging", true),
                roundTrip(battery, BatteryStatus.CREATOR).mapped().toHashMap());
        assertEquals(battery.mapped().toHashMap(), battery.makeClone().mapped().toHashMap());

        // This reuses the same options map, so time and enabled are still in it when Config reads
        // it.
        options.putString("notificationTitle", "Trip");
        options.putInt("interval", 2000);
        options.putBoolean("stopOnTerminate", false);
        Config config = roundTrip(Config.setFromOptions(options), Config.CREATOR);
        assertEquals("Trip", config.getNotificationTitle());
        assertEquals(2000, config.getInterval());
        assertEquals(false, config.getStopOnTerminate());
        // notificationText was never set, so it must match the default of a freshly built Config.
        assertEquals(new Config().getNotificationText(), config.getNotificationText());

        Location location = new Location("gps");
        location.setLatitude(1.5);
        location.setLongitude(-2.5);
        location.setAccuracy(3);
        location.setTime(1000);
        Map<String, Object> mapped = roundTrip(new BackgroundLocation(location), BackgroundLocation.CREATOR).mapped().toHashMap();
        // Altitude, speed and bearing were never set on the Location, so they map to 0.0; the long
        // time 1000 maps to 1000.0.
        assertEquals(Map.of("provider", "gps", "latitude", 1.5, "longitude", -2.5, "accuracy", 3.0, "altitude", 0.0,
                "speed", 0.0, "bearing", 0.0, "time", 1000.0), mapped);

        // With a null second argument, the JSON holds only the code.
        assertEquals("{\"code\":3}", JSONErrorFactory.getJSONError(3, null).toString());
    }

    @Test
    public void batteryWithoutABroadcastReadsAsHalfCharged() {
        BatteryStatus battery = new BatteryStatus(RuntimeEnvironment.getApplication());
        // With no battery broadcast, the context-based constructor reports level 0.5 and percent
        // 50.
        assertEquals(0.5, battery.getLevel(), 0);
        assertEquals(50.0, battery.getPercent(), 0);
    }
}
