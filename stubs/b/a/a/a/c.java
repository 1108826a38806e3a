package b.a.a.a;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric's entry point (crash reporting, not served here; the reporting service is
 * not rebuilt): a(...) starts the given kit, f() is the logger, which writes through android.util.Log.
 */
public final class c {
    private static final c logger = new c();

    public static void a(Context context, Crashlytics kit) {
        Log.i("Fabric", "Crash reporting started for " + context.getPackageName());
    }

    public static c f() {
        return logger;
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }
}
