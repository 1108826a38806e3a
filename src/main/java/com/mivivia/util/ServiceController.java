/*
 * Starts and stops the speed indicator service and records its state as indicatorStarted in the
 * default preferences. Both methods pick SpeedMeterService on API levels above 22 and
 * SpeedMeterServiceCompat on older ones, so stop always targets the class start launched. start
 * hands the service the stored settings as intent extras, so calling it again, as MainActivity
 * does after a setting changes, delivers the new values.
 */
package com.mivivia.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.mivivia.services.SpeedMeterService;
import com.mivivia.services.SpeedMeterServiceCompat;

import java.util.Map;

public final class ServiceController {
    private static Intent buildServiceIntent(Context context) {
        Intent intent;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (Build.VERSION.SDK_INT > 22) {
            intent = new Intent(context, SpeedMeterService.class);
        } else {
            intent = new Intent(context, SpeedMeterServiceCompat.class);
        }
        Map<String, ?> allPrefs = prefs.getAll();
        // Only Boolean and String values become extras; other stored types are skipped.
        // indicatorStarted is included too, with its value from before this start.
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                intent.putExtra(entry.getKey(), ((Boolean) entry.getValue()).booleanValue());
            } else if (entry.getValue() instanceof String) {
                intent.putExtra(entry.getKey(), (String) entry.getValue());
            }
        }

        return intent;
    }

    public static void start(Context context) {
        Intent serviceIntent = buildServiceIntent(context);
        // If the service is already running, Android delivers this intent to the running instance
        // instead of creating a second one.
        context.startService(serviceIntent);

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("indicatorStarted", true)
                .apply();
    }

    public static void stop(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT > 22) {
            intent = new Intent(context, SpeedMeterService.class);
        } else {
            intent = new Intent(context, SpeedMeterServiceCompat.class);
        }
        // Stopping a service that isn't running just returns false, and the flag below is still
        // set to false.
        context.stopService(intent);

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("indicatorStarted", false)
                .apply();
    }
}
