package com.crashlytics.android;

/** Stand-in for the crash-reporting kit that SpeedMeterApp hands to Fabric (not served here). */
public class Crashlytics {
}
