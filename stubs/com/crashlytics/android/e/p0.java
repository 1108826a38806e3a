package com.crashlytics.android.e;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the crash reporter's report defaults (not served here): g, the headers each report starts with. */
class p0 {
    static final Map<String, String> g = new HashMap<>();
}
