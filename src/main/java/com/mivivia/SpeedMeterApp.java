/*
 * Application entry point that passes a new Crashlytics instance to c.a when the process starts.
 */
package com.mivivia;

import android.app.Application;

import b.a.a.a.c;

import com.crashlytics.android.Crashlytics;

public class SpeedMeterApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        c.a(this, new Crashlytics());
    }
}
