/*
 * Tests MainActivity's hand-off to ActiveSessionService: the activity sends START and STOP through
 * dispatchServiceIntent, and because Robolectric only records a started service, startedService()
 * stands in for the system by building the service from the recorded intent. FailingStart makes
 * startForegroundService throw while its static flag is set, which lets the tests check when a
 * failed start is retried on resume. The other tests check the launcher intent, the notification
 * channels and pinned notification the service creates, and that STOP clears the saved session.
 */
package com.lanvirel.dnevnik_rybaka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /** Makes startForegroundService throw while failing is set, as it does for a background app. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class FailingStart extends ShadowContextImpl {
        /**
         * Static so that a test can switch it; each test that sets it sets it back to false before
         * it ends.
         */
        static boolean failing;

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            if (failing) throw new IllegalStateException("app is in background");
            return super.startForegroundService(service);
        }
    }

    private Intent start(String title) {
        // Timer "a" was reset at 0 with a 1000 ms interval, so it has long run out and alerts on
        // the service's first tick.
        return new Intent("com.lanvirel.dnevnik_rybaka.START").setClass(app, ActiveSessionService.class)
                .putExtra("sessionTitle", title)
                .putExtra("timersJson", "[{\"id\":\"a\",\"kind\":\"rod\",\"label\":\"Удочка\","
                        + "\"intervalMs\":1000,\"lastResetAtMs\":0,\"enabled\":true}]");
    }

    /** The host's part: starts the service from the intent that the activity sent. */
    private ServiceController<ActiveSessionService> startedService() {
        // getNextStartedService takes the recorded intent off the queue, so each call sees the
        // next start, or null if there is none.
        return Robolectric.buildService(ActiveSessionService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void mainScreenOpensFromTheLauncherIntent() {
        // The same launcher intent the system would use to open the app.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(activity.getWindow().getDecorView().isShown());
    }

    @Test
    public void startReachesTheServiceWhichGoesForegroundAndAlerts() {
        // A channel under the old id is created first so that the test can see the service delete
        // it.
        manager.createNotificationChannel(
                new NotificationChannel("active_session_timers", "old", NotificationManager.IMPORTANCE_HIGH));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.dispatchServiceIntent(start("Озеро"));
        // A non-null result means the manifest declares a service that matches this intent.
        assertNotNull(app.getPackageManager().resolveService(start("Озеро"), 0));
        ActiveSessionService service = startedService().get();

        assertNull(manager.getNotificationChannel("active_session_timers"));
        assertTrue(manager.getNotificationChannel("active_session_timers_v2").getSound().toString()
                .endsWith("com.lanvirel.dnevnik_rybaka/raw/fox_alarm"));
        Notification pinned = shadowOf(service).getLastForegroundNotification();
        // The pinned notification has its own channel, separate from the timer alerts.
        assertEquals("active_session_service", pinned.getChannelId());
        assertEquals(Notification.FLAG_ONGOING_EVENT, pinned.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Озеро", pinned.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 таймер работает", pinned.extras.getString(Notification.EXTRA_TEXT));
        // The pinned notification plus the alert for the run-out timer "a".
        assertEquals(2, manager.getActiveNotifications().length);
    }

    @Test
    @Config(shadows = FailingStart.class)
    public void startThatFailsInTheBackgroundIsRetriedOnceOnResumeUnlessStopped() {
        // Left paused, so that a later resume() triggers the retry.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        Intent start = start("Озеро");

        FailingStart.failing = true;
        controller.get().dispatchServiceIntent(start);
        // The failed start records nothing.
        assertNull(shadowOf(app).getNextStartedService());
        FailingStart.failing = false;
        controller.resume();
        // On resume the same intent is sent again, now successfully.
        assertEquals(start, shadowOf(app).getNextStartedService());
        controller.pause().resume();
        // The retry happens only once; a second pause and resume sends nothing.
        assertNull(shadowOf(app).getNextStartedService());

        FailingStart.failing = true;
        controller.pause().get().dispatchServiceIntent(start);
        // This retry fails too, and the next resume must not try again.
        controller.resume();
        FailingStart.failing = false;
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());

        FailingStart.failing = true;
        controller.pause().get().dispatchServiceIntent(start);
        // A STOP sent after the failed start cancels the pending retry.
        controller.get().dispatchServiceIntent(new Intent("com.lanvirel.dnevnik_rybaka.STOP"));
        FailingStart.failing = false;
        controller.resume();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopThroughTheActivityStopsTheServiceAndForgetsTheSession() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.dispatchServiceIntent(start("Озеро"));
        startedService();
        SharedPreferences prefs = app.getSharedPreferences("active_session_service", 0);
        // START has saved the session title.
        assertNotNull(prefs.getString("session_title", null));

        activity.dispatchServiceIntent(new Intent("com.lanvirel.dnevnik_rybaka.STOP"));

        assertEquals(ActiveSessionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The preferences are empty right after STOP, even though this test never destroys the
        // service.
        assertTrue(prefs.getAll().isEmpty());
    }
}
