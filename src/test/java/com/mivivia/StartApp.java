package com.mivivia;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app in Robolectric as Android does: the manifest's Application, the launcher activity
 * (created, started, resumed), the indicator service it starts, then the main looper for a few
 * seconds, printing what txtSpeed and the notification show. Not part of the tests: the README
 * says how to run it. Tests use it as the host too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * The host's part, which Robolectric only records: builds each service the app started and runs
     * its start command with the intent; destroys each service the app stopped.
     */
    void serve() throws ClassNotFoundException {
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = host.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) service.destroy();
        }
        for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create();
                services.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** A view of the speed indicator's notification, as its layout shows it. */
    static View notificationView(int id) {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(1).contentView.apply(context, new FrameLayout(context))
                .findViewById(id);
    }

    static String notificationText() {
        return ((TextView) notificationView(R.id.notificationText)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int second = 1; second <= 3; second++) {
            serve();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println(second + "s  txtSpeed: " + ((TextView) activity.findViewById(R.id.txtSpeed)).getText()
                    + "  notification: " + notificationText());
        }
    }
}
