/*
 * Checks that string preferences round-trip through PrefsHelper and land in the private file
 * SpeedMeter_pref.
 */
package com.mivivia.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {
    @Test
    public void keepsStringsInItsOwnFile() {
        Context context = RuntimeEnvironment.getApplication();
        // An absent key returns the caller's default.
        assertEquals("none", PrefsHelper.getString(context, "key", "none"));
        PrefsHelper.putString(context, "key", "value");
        assertEquals("value", PrefsHelper.getString(context, "key", "none"));
        // Reading that file directly, with mode 0 (private), shows where the value was written.
        assertEquals("value", context.getSharedPreferences("SpeedMeter_pref", 0).getString("key", null));
    }
}
