/*
 * The app's start under Robolectric, Android's host here: launches MainActivity from the
 * manifest's launcher intent, sends START through dispatchServiceIntent, starts the service from
 * the intent that the activity sent, as the system would, lets the main looper run, prints the
 * notifications, then sends STOP. Surefire runs it only when named: mvn -q test -Dtest=AppStart
 * [-Dtitle=...] [-Dtimers=JSON].
 */
package com.lanvirel.dnevnik_rybaka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity comes from the manifest's launcher intent; the cast to MainActivity fails
        // if that intent names another activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launched =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launched, launch).setup().get();

        long now = System.currentTimeMillis();
        // By default, rod1 was reset 700000 ms ago with a 600000 ms interval, so it ran out 100000
        // ms ago and should alert on the first tick, while point1 has its full 30 minutes left;
        // -Dtimers replaces both.
        String timers = System.getProperty("timers", "["
                + "{\"id\":\"rod1\",\"kind\":\"rod\",\"label\":\"Удочка 1\",\"intervalMs\":600000,"
                + "\"lastResetAtMs\":" + (now - 700000) + ",\"enabled\":true},"
                + "{\"id\":\"point1\",\"kind\":\"feedingPoint\",\"label\":\"Бровка\",\"intervalMs\":1800000,"
                + "\"lastResetAtMs\":" + now + ",\"enabled\":true}]");
        activity.dispatchServiceIntent(new Intent("com.lanvirel.dnevnik_rybaka.START")
                .setClass(activity, ActiveSessionService.class)
                .putExtra("sessionTitle", System.getProperty("title", "Рыбалка на Оке"))
                .putExtra("timersJson", timers));
        // Robolectric only records the start, so the service is built from the intent the activity
        // sent and is then created and started as the system would.
        ServiceController<ActiveSessionService> service =
                Robolectric.buildService(ActiveSessionService.class, shadowOf(app).getNextStartedService())
                        .create().startCommand(0, 1);
        // Lets ticks run for three seconds of main-looper time before the notifications are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // The ongoing flag marks the pinned notification; every other notification is printed
            // as a reminder.
            System.out.println(((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? "Закреплённое: " : "Напоминание: ")
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        activity.dispatchServiceIntent(new Intent("com.lanvirel.dnevnik_rybaka.STOP"));
        // The service is destroyed only if the activity asked for it to be stopped.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            System.out.println("Сервис остановлен");
        }
    }
}
