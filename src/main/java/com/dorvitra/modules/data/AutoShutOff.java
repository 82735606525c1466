/*
 * Holds an auto shut-off setting: display text for the time, the Date it came from, and an enabled
 * flag. Instances come from React Native options through setFromOptions, from a Parcel through
 * CREATOR, or as copies. They leave as a Parcel, a JSONObject or a React WritableMap. Only the
 * time text and the flag cross a Parcel or the WritableMap, so the Parcel constructor rebuilds the
 * Date by parsing that text.
 */
package com.dorvitra.modules.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoShutOff implements Parcelable {
    /**
     * Display text for the shut-off time. setFromOptions and the Parcel constructor keep it in
     * "hh:mm a" form; the no-argument constructor leaves Date.toString() text.
     */
    private String time;
    private Date autoShutOffTime;
    private boolean enabled;

    public AutoShutOff() {
        super();
        time = new Date().toString();
        autoShutOffTime = new Date();
        enabled = false;
    }

    /**
     * Reads in writeToParcel's order: the time string, then the flag as an int. If the string does
     * not parse as "hh:mm a", the defaults above stay and only the stack trace is printed. The int
     * is still read afterwards.
     */
    private AutoShutOff(Parcel in) {
        super();
        time = new Date().toString();
        autoShutOffTime = new Date();
        enabled = false;
        String storedTime = in.readString();
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        try {
            autoShutOffTime = dateFormat.parse(storedTime);
            time = dateFormat.format(autoShutOffTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        enabled = (in.readInt() != 0);
    }

    // Copies the given instance.
    public AutoShutOff(@NonNull AutoShutOff other) {
        super();
        time = other.time;
        // The Date object is shared with other, not duplicated, so mutating it through one
        // instance shows in both.
        autoShutOffTime = other.autoShutOffTime;
        enabled = other.enabled;
    }

    public static final Creator<AutoShutOff> CREATOR = new Creator<AutoShutOff>() {
        @Override
        public AutoShutOff createFromParcel(Parcel in) {
            return new AutoShutOff(in);
        }

        @Override
        public AutoShutOff[] newArray(int size) {
            return new AutoShutOff[size];
        }
    };

    public String getTime() { return time; }

    public void setTime(String time) {
        this.time = time;
    }

    public Date getAutoShutOffTime() {
        return autoShutOffTime;
    }

    public void setAutoShutOffTime(Date autoShutOffTime) {
        this.autoShutOffTime = autoShutOffTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // autoShutOffTime is not written; the Parcel constructor recovers it from time.
        parcel.writeString(time);
        parcel.writeInt(enabled ? 1 : 0);
    }

    /**
     * Returns a copy of this instance through the constructor above.
     */
    public AutoShutOff makeClone() {
        return new AutoShutOff(this);
    }

    @NonNull
    public static AutoShutOff setFromOptions(@NonNull ReadableMap autoShutOffMap) {
        AutoShutOff autoShutOff = new AutoShutOff();

        if (autoShutOffMap.hasKey("time")) {
            String dateString = autoShutOffMap.getString("time");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            try {
                Date date = dateFormat.parse(dateString);
                autoShutOff.setAutoShutOffTime(date);
                autoShutOff.setTime(timeFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (autoShutOffMap.hasKey("enabled")) {
            autoShutOff.setEnabled(autoShutOffMap.getBoolean("enabled"));
        }

        return autoShutOff;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("time", time);
        json.put("autoShutOffTime", autoShutOffTime);
        json.put("enabled", enabled);
        return json;
    }

    @NonNull
    public WritableMap mapped() {
        // Only time and enabled reach JavaScript; the Date stays on the Java side.
        WritableMap params = Arguments.createMap();
        params.putString("time", getTime());
        params.putBoolean("enabled", isEnabled());
        return params;
    }

}
