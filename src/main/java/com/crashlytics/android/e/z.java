/*
 * Wraps a named group of files as one report: the first file is the primary file and gives the
 * identifier from its name, headers start as a private copy of p0.g, and removal deletes every
 * file in the group, logging each path.
 */
package com.crashlytics.android.e;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class z implements o0{
    private final File[] files;
    private final String name;
    private final Map<String, String> headers;

    public z(String name, File[] files) {
        this.files = files;
        // Copying into a new HashMap keeps this instance's headers apart from p0.g, and a() only
        // hands out a read-only view.
        this.headers = new HashMap<>(p0.g);
        this.name = name;
    }

    public File d() {
        // Assumes a non-empty array; an empty one throws ArrayIndexOutOfBoundsException here and
        // in e().
        return this.files[0];
    }

    public o0.a_2 b() {
        return a_2.JAVA;
    }

    public String e() {
        return this.files[0].getName();
    }

    public File[] c() {
        return this.files;
    }

    public String f() {
        return this.name;
    }

    public Map<String, String> a() {
        return Collections.unmodifiableMap(this.headers);
    }

    public void remove() {
        for (File file : this.files) {
            b.a.a.a.c.f().e("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
            file.delete();
        }

    }
}
