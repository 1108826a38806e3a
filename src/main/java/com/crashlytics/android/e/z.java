package com.crashlytics.android.e;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A report made of several files; the first file names and stands for the whole report.
 */
class z implements o0{
    private final File[] a;
    private final String c_3;
    private final Map<String, String> b_4;

    public z(String name, File[] files) {
        this.a = files;
        this.b_4 = new HashMap(p0.g);
        this.c_3 = name;
    }

    /**
     * Throws if the file array is empty, as does e().
     */
    public File d() {
        return this.a[0];
    }

    public o0.a_2 b() {
        return a_2.JAVA;
    }

    public String e() {
        return this.a[0].getName();
    }

    public File[] c() {
        return this.a;
    }

    public String f() {
        return this.c_3;
    }

    /**
     * Read-only view, so callers cannot change the header map.
     */
    public Map<String, String> a() {
        return Collections.unmodifiableMap(this.b_4);
    }

    /**
     * Deletes every file; a failed delete is ignored and only the attempt is logged.
     */
    public void remove() {
        File[] reportFiles;
        int count = (reportFiles = this.a).length;

        for(int i = 0; i < count; ++i) {
            File file = reportFiles[i];
            b.a.a.a.c.f().e("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
            file.delete();
        }

    }
}
