/*
 * Reads and writes string values in a private preferences file named by prefName, apart from the
 * default preferences that MainActivity and ServiceController share.
 */
package com.mivivia.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    /**
     * Public and not final, so changing it sends every later call to a different file.
     */
    public static String prefName = "SpeedMeter_pref";

    public static String getString(Context context, String key, String defValue) {
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // apply saves to disk in the background; a later getString in the same process already
        // sees the value.
        editor.apply();
    }
}
