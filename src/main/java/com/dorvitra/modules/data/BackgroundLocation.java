/*
 * Copies the fields of a platform Location into a plain value. The value can be flattened into a
 * Parcel, as LocationUpdatesService does when it puts it in a message Bundle, and can be turned
 * into a React Native map for a JavaScript event. The public constructor captures a fix on the
 * sending side. On the receiving side, the private constructor, through CREATOR, rebuilds the fix
 * from the values that writeToParcel wrote.
 */
package com.dorvitra.modules.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * Snapshot of an android.location.Location that the service sends to the module. time is in
 * milliseconds since the epoch, and goes to JavaScript as a double.
 */
public class BackgroundLocation implements Parcelable {
    private String provider;
    private double latitude;
    private double longitude;
    private float accuracy;
    private double altitude;
    private float speed;
    private float bearing;
    private long time;

    /**
     * A null location throws, so callers can report that there is none.
     */
    public BackgroundLocation(@NonNull Location location) {
        super();
        provider = location.getProvider();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        altitude = location.getAltitude();
        speed = location.getSpeed();
        bearing = location.getBearing();
        time = location.getTime();
    }

    /**
     * Field order must match writeToParcel.
     */
    private BackgroundLocation(Parcel in) {
        super();
        provider = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readFloat();
        altitude = in.readDouble();
        speed = in.readFloat();
        bearing = in.readFloat();
        time = in.readLong();
    }

    /**
     * Android finds this field by name when it unparcels the class, so it must stay public,
     * static, final and named CREATOR.
     */
    public static final Creator<BackgroundLocation> CREATOR = new Creator<BackgroundLocation>() {
        @Override
        public BackgroundLocation createFromParcel(Parcel in) {
            return new BackgroundLocation(in);
        }

        @Override
        public BackgroundLocation[] newArray(int size) {
            return new BackgroundLocation[size];
        }
    };

    /**
     * accuracy is the only field with a getter; the other fields leave the class only through
     * mapped, the parcel or toString.
     */
    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // Eight values go in a fixed order with no tags, and the Parcel constructor reads them
        // back by position, so adding or reordering a field here needs the same change there.
        parcel.writeString(provider);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeFloat(accuracy);
        parcel.writeDouble(altitude);
        parcel.writeFloat(speed);
        parcel.writeFloat(bearing);
        parcel.writeLong(time);
    }

    @NonNull
    public WritableMap mapped() {
        // A new map is built on each call. The float fields widen to double, and time, a long,
        // stays exact as a double because doubles hold integers up to 2^53 exactly, far above any
        // millisecond timestamp.
        WritableMap params = Arguments.createMap();
        params.putString("provider", provider);
        params.putDouble("latitude", latitude);
        params.putDouble("longitude", longitude);
        params.putDouble("accuracy", accuracy);
        params.putDouble("altitude", altitude);
        params.putDouble("speed", speed);
        params.putDouble("bearing", bearing);
        params.putDouble("time", time);
        return params;
    }

    @NonNull
    @Override
    public String toString() {
        // Only provider, coordinates, accuracy and time are printed; altitude, speed and bearing
        // are left out.
        return "BackgroundLocation[" + provider + " " + latitude + "," + longitude
                + " acc=" + accuracy + " time=" + time + "]";
    }
}
