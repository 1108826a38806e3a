/*
 * Drives the launcher activity under Robolectric, with StartApp as the host that runs the services
 * the app starts. Traffic totals are set through ShadowTrafficStats and each tick advances the
 * main looper one second, so each expected speed is the change in totals between ticks. Settings
 * change through the default shared preferences, and the button tests read the intent the activity
 * starts after a click.
 */
package com.mivivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.mivivia.services.SpeedMeterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps the services it built across ticks, so a repeated start reaches the same running
     * service.
     */
    private final StartApp host = new StartApp();

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * serve() runs first, so any service the app started or stopped is created or destroyed before
     * the second of looper time passes.
     */
    private void tick() throws Exception {
        host.serve();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startsFromManifestAndOpensWithTheIndicator() {
        assertTrue(app instanceof SpeedMeterApp);
        // Creating the application has already started crash reporting, seen as the first log line
        // under that tag.
        assertTrue(ShadowLog.getLogsForTag("Fabric").get(0).msg.startsWith("Crash reporting started"));

        MainActivity activity = open();
        for (int id : new int[]{R.id.txtSpeed, R.id.imgContactUs, R.id.imgShare, R.id.imgRate}) {
            assertNotNull(activity.findViewById(id));
        }
        // Opening the activity alone starts the indicator service and records that in the
        // preferences.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SpeedMeterService.class.getName(), started.getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("indicatorStarted", false));
    }

    @Test
    public void showsTheLiveSpeedAndFollowsSettingsChanges() throws Exception {
        // Non-zero starting totals show that the speed comes from differences, not from the
        // totals.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        MainActivity activity = open();
        TextView speed = activity.findViewById(R.id.txtSpeed);
        tick();
        // Worked case: 300,000 more received bytes in one second show as 300 kB/s and 2,000,000
        // sent bytes as 2.0 MB/s, so units step by 1,000.
        ShadowTrafficStats.setTotalRxBytes(1000 + 300_000);
        ShadowTrafficStats.setTotalTxBytes(1000 + 2_000_000);
        tick();
        assertEquals("Down: 300 kB/s, Up: 2.0 MB/s", speed.getText().toString());
        assertEquals(speed.getText().toString(), StartApp.notificationText());

        // Another setting restarts the service with it as an extra: here bits.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("indicatorSpeedUnit", "bps").commit();
        // The restart intent waits until the next tick hands it to the running service.
        assertEquals("bps", shadowOf(app).peekNextStartedService().getStringExtra("indicatorSpeedUnit"));
        tick();
        // Received bytes grow by 300,000 again, which is 2,400,000 bits per second, shown as 2.4
        // Mbps; unchanged sent bytes give 0 kbps.
        ShadowTrafficStats.setTotalRxBytes(1000 + 600_000);
        tick();
        assertEquals("Down: 2.4 Mbps, Up: 0 kbps", speed.getText().toString());

        // Disabling hides the line and stops the service, and the priority change after it must
        // not start it again.
        prefs.edit().putBoolean("indicatorEnabled", false).commit();
        prefs.edit().putString("notificationPriority", "low").commit();
        assertEquals(View.GONE, speed.getVisibility());
        host.serve();
        assertTrue(host.services.isEmpty());

        prefs.edit().putBoolean("indicatorEnabled", true).commit();
        assertEquals(View.VISIBLE, speed.getVisibility());
        host.serve();
        assertEquals(1, host.services.size());
    }

    @Test
    public void sharesTheTextWithThePictureOnlyWithPermission() throws Exception {
        // Without the storage permission the permission check never calls onGranted, so the click
        // starts nothing.
        MainActivity activity = open();
        activity.findViewById(R.id.imgShare).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // This is the permission ShareImage lists; once it is granted, the click stores the
        // picture and opens a chooser.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.mivivia"));
        // The stream is the picture stored in the media store; reading one byte shows that it can
        // be opened.
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(picture)) {
            assertTrue(in.read() >= 0);
        }
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() {
        MainActivity activity = open();
        // By default any intent counts as resolvable, so the first click opens the store app's
        // link.
        activity.findViewById(R.id.imgRate).performClick();
        assertEquals("market://details?id=com.mivivia", shadowOf(activity).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mivivia"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // From here only intents with a registered activity resolve, so the store link fails and
        // the click falls back to the web page that the entry above resolves.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.imgRate).performClick();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void contactWritesToSupportWithTheAppAndVersion() {
        MainActivity activity = open();
        activity.findViewById(R.id.imgContactUs).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@mailbox.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Internet Speed Meter - 1.1.3", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("APPLICATION : Internet Speed Meter"));
        // A mail app's filter: the mailto scheme with no type.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        // The filter names no MIME type, so it matches only if the intent has none and its data
        // uses the mailto scheme.
        assertTrue(mail.match(app.getContentResolver(), email, false, "test") >= 0);
    }
}
