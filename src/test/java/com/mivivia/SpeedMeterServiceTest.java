/*
 * Checks the indicator service's notification: the speed line across ranges, the priority and
 * pause around screen-off and unlock, and the compat service's drawable icon and settings button.
 * Each test starts from zero traffic totals and lets StartApp create the service. It then advances
 * the main looper, and each second of idle time yields one speed reading.
 */
package com.mivivia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.mivivia.services.SpeedMeterServiceCompat;
import com.mivivia.util.ServiceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpeedMeterServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StartApp host = new StartApp();

    /**
     * After the totals are zeroed, one idle second gives the service its first reading, so later
     * steps measure only what the test adds.
     */
    private void start() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        ServiceController.start(app);
        host.serve();
        idle(1);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The indicator's notification is posted with id 1.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void formatsEachSecondsSpeedByRange() throws Exception {
        start();
        assertEquals(Icon.TYPE_BITMAP, notification().getSmallIcon().getType());
        assertEquals(View.GONE, StartApp.notificationView(R.id.notificationSettings).getVisibility());
        // Deltas are added to running totals because the counters only grow. Worked cases: 999
        // bytes give 0 kB/s and 45,600 give 45, so kB are truncated; 2,345,678 give 2.3 MB/s,
        // 25,000,000 give 25 with no decimal, and 100,000,000 are capped at 99+ MB/s.
        int[][] downUp = {{999, 45_600}, {2_345_678, 25_000_000}, {100_000_000, 0}};
        String[] shown = {"Down: 0 kB/s, Up: 45 kB/s", "Down: 2.3 MB/s, Up: 25 MB/s", "Down: 99+ MB/s, Up: 0 kB/s"};
        int rx = 0, tx = 0;
        for (int i = 0; i < shown.length; i++) {
            ShadowTrafficStats.setTotalRxBytes(rx += downUp[i][0]);
            ShadowTrafficStats.setTotalTxBytes(tx += downUp[i][1]);
            idle(1);
            assertEquals(shown[i], StartApp.notificationText());
        }
    }

    @Test
    public void screenOffPausesAtMinimumPriorityUntilUnlock() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notificationPriority", "low").commit();
        start();
        assertEquals(Notification.PRIORITY_LOW, notification().priority);

        // Screen-off drops the notification to minimum priority; idle(0) runs the broadcast
        // without moving the clock.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals(Notification.PRIORITY_MIN, notification().priority);
        // Traffic during the pause is not shown as it arrives.
        ShadowTrafficStats.setTotalRxBytes(500_000);
        idle(2);
        assertEquals("Down: 0 kB/s, Up: 0 kB/s", StartApp.notificationText());

        // Screen-on with a locked keyguard keeps the pause; only the unlock resumes it.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertEquals(Notification.PRIORITY_MIN, notification().priority);

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertEquals(Notification.PRIORITY_LOW, notification().priority);
        // The 500,000 bytes of the two paused seconds are averaged, which gives 250 kB/s.
        assertEquals("Down: 250 kB/s, Up: 0 kB/s", StartApp.notificationText());
    }

    @Test
    public void compatServicePostsThePackagedIconAndTheSpeedLine() {
        ShadowTrafficStats.setTotalRxBytes(0);
        // The service is started twice with the same intent; the second start adds the
        // settings-button extra, and the visible button shows the latest intent applies.
        Intent intent = new Intent(app, SpeedMeterServiceCompat.class);
        Robolectric.buildService(SpeedMeterServiceCompat.class, intent).create().startCommand(0, 1)
                .withIntent(intent.putExtra("showSettingsButton", true)).startCommand(0, 2);
        idle(1);
        // At zero traffic the icon is b0.
        assertEquals(R.drawable.b0, notification().getSmallIcon().getResId());
        assertEquals("Down: 0 kB/s, Up: 0 kB/s", StartApp.notificationText());
        assertEquals(View.VISIBLE, StartApp.notificationView(R.id.notificationSettings).getVisibility());
        // The icon follows the total speed: 5,000 B/s is "k4".
        ShadowTrafficStats.setTotalRxBytes(5_000);
        idle(1);
        assertEquals(R.drawable.k4, notification().getSmallIcon().getResId());
    }
}
