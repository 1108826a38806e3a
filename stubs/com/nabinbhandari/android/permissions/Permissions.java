package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the runtime-permission library, which no registry here serves: it checks the
 * permissions against the context and calls onGranted only when all of them are granted. It asks
 * for none and shows no rationale.
 */
public class Permissions {
    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        handler.onGranted();
    }

    /** Options of the rationale dialog, which this stand-in does not show; a(String) is its title. */
    public static class Options {
        public Options a(String title) {
            return this;
        }
    }
}
