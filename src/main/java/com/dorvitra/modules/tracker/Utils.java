/*
 * Stores and reads one boolean in a private preferences file, so the value survives the process as
 * well as the module. apply changes the value in memory at once and writes it to disk in the
 * background.
 */
package com.dorvitra.modules.tracker;

import android.content.Context;

/**
 * The capturing flag, kept in the app's shared preferences so that it outlives the module.
 */
public class Utils {
    private static final String PREFERENCES = "com.dorvitra.modules.tracker";
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    public static boolean requestingLocationUpdates(Context context) {
        // Reads false when the flag has never been set.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }
}
