/*
 * Builds a report over two temporary files and checks the values the test expects from its
 * accessors. It also checks that the header map rejects writes and that remove() deletes both
 * files.
 */
package com.crashlytics.android.e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MultiFileReportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void describesAndRemovesAllItsFiles() throws Exception {
        File first = folder.newFile("first.cls");
        File second = folder.newFile("second.cls");
        // The test expects d() and e() to report the first file of the array, as a File and as a
        // bare name.
        z report = new z("report", new File[]{first, second});
        assertEquals("report", report.f());
        assertEquals(first, report.d());
        assertEquals("first.cls", report.e());
        assertArrayEquals(new File[]{first, second}, report.c());
        assertEquals(o0.a_2.JAVA, report.b());
        // Any write to the returned map must throw.
        try {
            report.a().put("header", "value");
            fail("the header map must be read-only");
        } catch (UnsupportedOperationException expected) {
        }

        // Both files must be gone afterwards, not only the first.
        report.remove();
        assertFalse(first.exists());
        assertFalse(second.exists());
    }
}
