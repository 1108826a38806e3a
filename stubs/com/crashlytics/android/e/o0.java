package com.crashlytics.android.e;

import java.io.File;
import java.util.Map;

/** Stand-in for the crash reporter's report interface, which z implements (not served here). */
interface o0 {
    enum a_2 { JAVA }

    File d();

    a_2 b();

    String e();

    File[] c();

    String f();

    Map<String, String> a();

    void remove();
}
