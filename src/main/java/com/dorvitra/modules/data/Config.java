/*
 * Holds the tracking options with their defaults. setFromOptions reads JavaScript's options map
 * into a fresh instance, and writeToParcel flattens the instance so that LocationUpdatesService
 * can read it back from an intent. Once built, the options are read through getters only, since
 * the class has no setters. interval and distanceFilter become LocationManager's minimum time in
 * milliseconds and minimum distance in meters, and activitiesInterval becomes the detection
 * interval for activity recognition.
 */
package com.dorvitra.modules.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReadableMap;
import com.dorvitra.modules.geolocation.providers.LocationProviderFactory;

/**
 * The tracker's options. It travels to the location services as the "config" intent extra, so it
 * is Parcelable; each option that JavaScript leaves out keeps its default.
 */
public class Config implements Parcelable {
    private boolean stopOnTerminate;
    private int locationProvider;
    private String notificationTitle;
    private String notificationText;
    private String smallNotificationIcon;
    private String notificationIconColor;
    private String permissionsChangePrompt;
    private String settingsChangePrompt;
    private int interval;
    private int distanceFilter;
    private int activitiesInterval;

    /**
     * These defaults serve both for a bare Config, which LocationUpdatesService holds until an
     * intent brings one, and as the base that setFromOptions overwrites.
     */
    public Config() {
        super();
        stopOnTerminate = true;
        // The default is provider id 0, the only id that LocationProviderFactory can build.
        locationProvider = LocationProviderFactory.ACTIVITY_PROVIDER;
        notificationTitle = "Background tracking";
        notificationText = "Tracking your location";
        smallNotificationIcon = "ic_notification";
        // There is no colour by default, and null survives the parcel because writeString and
        // readString carry null.
        notificationIconColor = null;
        permissionsChangePrompt = "Location access is needed to track your location.";
        // The text carries b tags, so it is written as HTML rather than as plain text.
        settingsChangePrompt = "Please turn on <b>location</b> in the settings.";
        // By default fixes come no closer than 10000 ms apart with no minimum movement, and
        // activity results are asked for every 10000 ms.
        interval = 10000;
        distanceFilter = 0;
        activitiesInterval = 10000;
    }

    /**
     * Field order must match writeToParcel.
     */
    private Config(Parcel in) {
        super();
        // The flag travels as an int, with 1 for true and 0 for false, and any nonzero value reads
        // back as true.
        stopOnTerminate = in.readInt() != 0;
        locationProvider = in.readInt();
        notificationTitle = in.readString();
        notificationText = in.readString();
        smallNotificationIcon = in.readString();
        notificationIconColor = in.readString();
        permissionsChangePrompt = in.readString();
        settingsChangePrompt = in.readString();
        interval = in.readInt();
        distanceFilter = in.readInt();
        activitiesInterval = in.readInt();
    }

    /**
     * Android uses this to rebuild the extra when the service reads it from its intent.
     */
    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };

    public boolean getStopOnTerminate() {
        return stopOnTerminate;
    }

    public int getLocationProvider() {
        return locationProvider;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getSmallNotificationIcon() {
        return smallNotificationIcon;
    }

    public String getNotificationIconColor() {
        return notificationIconColor;
    }

    public String getPermissionsChangePrompt() {
        return permissionsChangePrompt;
    }

    public String getSettingsChangePrompt() {
        return settingsChangePrompt;
    }

    public int getInterval() {
        return interval;
    }

    public int getDistanceFilter() {
        return distanceFilter;
    }

    public int getActivitiesInterval() {
        return activitiesInterval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // Eleven values are written in the order the Parcel constructor reads them; a mismatch
        // would shift every later field, for example reading a string where an int was written.
        parcel.writeInt(stopOnTerminate ? 1 : 0);
        parcel.writeInt(locationProvider);
        parcel.writeString(notificationTitle);
        parcel.writeString(notificationText);
        parcel.writeString(smallNotificationIcon);
        parcel.writeString(notificationIconColor);
        parcel.writeString(permissionsChangePrompt);
        parcel.writeString(settingsChangePrompt);
        parcel.writeInt(interval);
        parcel.writeInt(distanceFilter);
        parcel.writeInt(activitiesInterval);
    }

    @NonNull
    public static Config setFromOptions(@NonNull ReadableMap options) {
        // For example, options of {interval: 5000} give an interval of 5000, with every other
        // field at its default, such as distanceFilter 0 and activitiesInterval 10000.
        Config config = new Config();

        if (options.hasKey("stopOnTerminate")) {
            config.stopOnTerminate = options.getBoolean("stopOnTerminate");
        }
        if (options.hasKey("locationProvider")) {
            // The id is stored unchecked, and LocationProviderFactory.getInstance throws
            // IllegalArgumentException for any id other than ACTIVITY_PROVIDER.
            config.locationProvider = options.getInt("locationProvider");
        }
        if (options.hasKey("notificationTitle")) {
            config.notificationTitle = options.getString("notificationTitle");
        }
        if (options.hasKey("notificationText")) {
            config.notificationText = options.getString("notificationText");
        }
        if (options.hasKey("smallNotificationIcon")) {
            config.smallNotificationIcon = options.getString("smallNotificationIcon");
        }
        if (options.hasKey("notificationIconColor")) {
            config.notificationIconColor = options.getString("notificationIconColor");
        }
        if (options.hasKey("permissionsChangePrompt")) {
            config.permissionsChangePrompt = options.getString("permissionsChangePrompt");
        }
        if (options.hasKey("settingsChangePrompt")) {
            config.settingsChangePrompt = options.getString("settingsChangePrompt");
        }
        if (options.hasKey("interval")) {
            // Numbers are copied as given, with no range check.
            config.interval = options.getInt("interval");
        }
        if (options.hasKey("distanceFilter")) {
            config.distanceFilter = options.getInt("distanceFilter");
        }
        if (options.hasKey("activitiesInterval")) {
            config.activitiesInterval = options.getInt("activitiesInterval");
        }

        return config;
    }

    @NonNull
    @Override
    public String toString() {
        // The two prompt texts are left out.
        return "Config[stopOnTerminate=" + stopOnTerminate
                + " locationProvider=" + locationProvider
                + " notificationTitle=" + notificationTitle
                + " notificationText=" + notificationText
                + " smallNotificationIcon=" + smallNotificationIcon
                + " notificationIconColor=" + notificationIconColor
                + " interval=" + interval
                + " distanceFilter=" + distanceFilter
                + " activitiesInterval=" + activitiesInterval + "]";
    }
}
