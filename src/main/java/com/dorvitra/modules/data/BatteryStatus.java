/*
 * Takes a snapshot of the device battery: the charge as a 0–1 fraction, the same charge as a
 * percentage, and whether it is charging. The Context constructor reads the sticky battery-changed
 * broadcast once and derives all three values from it. The other constructors set defaults, read a
 * Parcel, or copy another instance. Values leave as a Parcel, a JSONObject or a React WritableMap,
 * each using the same key names.
 */
package com.dorvitra.modules.data;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryStatus implements Parcelable {
    private double level;
    private double percent;
    private boolean isCharging;

    /**
     * Defaults to a full battery that is not charging.
     */
    public BatteryStatus() {
        super();
        level = 1.0;
        percent = 100.0;
        isCharging = false;
    }

    public BatteryStatus(@NonNull Context context) {
        super();
        // A null receiver registers nothing; the call only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null, so there is nothing to unregister.
        Intent batteryIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        float batteryLevel = getBatteryLevelFromIntent(batteryIntent);
        this.level = batteryLevel;
        // Example: level 45 of scale 100 gives level 0.45 and percent 45.0. With no intent, the
        // helpers fall back to 0.5, 50.0 and not charging.
        this.percent = batteryLevel * 100;
        this.isCharging = getIsChargingFromIntent(batteryIntent);
    }

    /**
     * Reads level, percent, then the charging int, the same order that writeToParcel uses.
     */
    private BatteryStatus(Parcel in) {
        super();
        level = in.readDouble();
        percent = in.readDouble();
        isCharging = in.readInt() != 0;
    }

    // Copies the given instance.
    public BatteryStatus(@NonNull BatteryStatus other) {
        super();
        level = other.level;
        percent = other.percent;
        isCharging = other.isCharging;
    }

    public static final Creator<BatteryStatus> CREATOR = new Creator<BatteryStatus>() {
        @Override
        public BatteryStatus createFromParcel(Parcel in) {
            return new BatteryStatus(in);
        }

        @Override
        public BatteryStatus[] newArray(int size) {
            return new BatteryStatus[size];
        }
    };

    /**
     * Returns 0.5f, half charged, when the intent is null or either extra is absent.
     */
    private float getBatteryLevelFromIntent(@Nullable Intent intent) {
        int level = -1;
        int scale = -1;
        if (intent != null) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        if (level == -1 || scale == -1) {
            return 0.5f;
        }
        // The cast makes this a float division, so 45 of 100 yields 0.45 rather than integer 0.
        return (float) level / scale;
    }

    private boolean getIsChargingFromIntent(@Nullable Intent intent) {
        // A null intent maps to 0 and a missing extra to -1; neither is a charging constant, so
        // both read as not charging. A full battery counts as charging.
        int status = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : 0;
        return status ==  BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public double getLevel() {
        return level;
    }

    public void setLevel(double level) {
        this.level = level;
    }

    public double getPercent() {
       return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public boolean isCharging() {
        return isCharging;
    }

    public void setCharging(boolean isCharging) {
        this.isCharging = isCharging;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        parcel.writeDouble(level);
        parcel.writeDouble(percent);
        parcel.writeInt(isCharging ? 1 : 0);
    }

    /**
     * Returns a copy of this one.
     */
    public BatteryStatus makeClone() {
        return new BatteryStatus(this);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("level", level);
        json.put("percent", percent);
        json.put("isCharging", isCharging);
        return json;
    }

    @NonNull
    public WritableMap mapped() {
        WritableMap params = Arguments.createMap();
        params.putDouble("level", getLevel());
        params.putDouble("percent", getPercent());
        params.putBoolean("isCharging", isCharging);
        return params;
    }

}
