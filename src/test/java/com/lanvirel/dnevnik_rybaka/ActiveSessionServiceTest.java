/*
 * Tests ActiveSessionService under Robolectric by sending it START, UPDATE_TIMERS and STOP intents
 * that carry a JSON timer list, then reading what it posted to the NotificationManager and saved
 * in the "active_session_service" preferences. The static helpers build the JSON and the intents,
 * and alerts() collects every posted notification except the pinned one with id 1001, checking
 * each alert's channel and tap target as it goes. Each test gets a fresh instance, so now is read
 * once per test, and timers reset at now with an interval of HOUR stay running without alerting.
 */
package com.lanvirel.dnevnik_rybaka;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.TimerEntry;

@RunWith(RobolectricTestRunner.class)
public class ActiveSessionServiceTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final SharedPreferences prefs = app.getSharedPreferences("active_session_service", 0);
    private final long now = System.currentTimeMillis();

    /** A timer whose label is its id; a lastResetAtMs of 0 has long run out. */
    private static String timer(String id, String kind, Long lastResetAtMs, long intervalMs, boolean enabled) {
        // Built by string concatenation, so an id must not contain quotes or backslashes; a null
        // lastResetAtMs becomes the JSON literal, e.g. timer("n", "rod", null, 1000, true) gives
        // ...,"lastResetAtMs":null,....
        return "{\"id\":\"" + id + "\",\"kind\":\"" + kind + "\",\"label\":\"" + id + "\",\"intervalMs\":"
                + intervalMs + ",\"lastResetAtMs\":" + lastResetAtMs + ",\"enabled\":" + enabled + "}";
    }

    private static Intent intent(String action, String... timers) {
        // The action gets the package prefix, so intent("STOP") gives
        // "com.lanvirel.dnevnik_rybaka.STOP"; with no timers the extra is "[]".
        return new Intent("com.lanvirel.dnevnik_rybaka." + action)
                .putExtra("timersJson", "[" + String.join(",", timers) + "]");
    }

    private static ServiceController<ActiveSessionService> start(String... timers) {
        // Flags 0 and start id 1; later commands on the same controller use start id 2.
        return Robolectric.buildService(ActiveSessionService.class,
                intent("START", timers).putExtra("sessionTitle", "Озеро")).create().startCommand(0, 1);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so the assertion
        // fails with a readable value.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Title to text of every posted notification but the pinned one. */
    private Map<String, String> alerts() {
        Map<String, String> alerts = new HashMap<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (posted.getId() == 1001) continue;
            // Each alert must use the v2 timer channel and open MainActivity when tapped.
            assertEquals("active_session_timers_v2", n.getChannelId());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
            // Keyed by title, so two alerts with the same title would merge into one entry; the
            // tests also count active notifications to catch that.
            alerts.put(text(n, Notification.EXTRA_TITLE), text(n, Notification.EXTRA_TEXT));
        }
        return alerts;
    }

    @Test
    public void parseTimersSkipsEntriesWithoutIdDefaultsMissingFieldsAndDropsMalformedLists() {
        // The entry with no id is skipped, so index 1 is "b" and index 2 is "c"; an explicit JSON
        // null for lastResetAtMs reads the same as a missing one.
        List<TimerEntry> parsed = ActiveSessionService.parseTimers(
                "[{\"id\":\"a\"},{\"kind\":\"rod\"},{\"id\":\"b\",\"lastResetAtMs\":null},{\"id\":\"c\",\"lastResetAtMs\":5}]");
        assertEquals(3, parsed.size());
        TimerEntry a = parsed.get(0);
        assertEquals("a", a.id);
        assertEquals("", a.kind);
        assertEquals("", a.label);
        assertNull(a.lastResetAtMs);
        assertEquals(0, a.intervalMs);
        assertFalse(a.enabled);
        assertNull(parsed.get(1).lastResetAtMs);
        assertEquals(Long.valueOf(5), parsed.get(2).lastResetAtMs);

        // One element that is not an object empties the whole result rather than being dropped
        // alone.
        assertTrue(ActiveSessionService.parseTimers("[{\"id\":\"a\"},5]").isEmpty());
    }

    @Test
    public void updateTimersKeepsTheTitleAndRecountsThePinnedNotification() throws Exception {
        ServiceController<ActiveSessionService> service =
                start(timer("a", "rod", now, HOUR, true), timer("b", "rod", now, HOUR, true));
        assertEquals("2 таймеров работают", text(manager.getActiveNotifications()[0].getNotification(), Notification.EXTRA_TEXT));

        // UPDATE_TIMERS carries no sessionTitle, so the title the pinned notification shows must
        // come from START.
        service.withIntent(intent("UPDATE_TIMERS", timer("a", "rod", now, HOUR, true))).startCommand(0, 2);

        StatusBarNotification[] posted = manager.getActiveNotifications();
        assertEquals(1, posted.length);
        assertEquals(1001, posted[0].getId());
        assertEquals("Озеро", text(posted[0].getNotification(), Notification.EXTRA_TITLE));
        assertEquals("1 таймер работает", text(posted[0].getNotification(), Notification.EXTRA_TEXT));
        // The saved list is replaced, not merged: two timers become one.
        assertEquals(1, new JSONArray(prefs.getString("timers_json", null)).length());
    }

    @Test
    public void eachRunOutTimerAlertsOnceWithTheTextOfItsKind() {
        // Only the first three alert: they are enabled and were reset at 0 with a 1000 ms
        // interval, whereas "off" is disabled, "never" was never reset and "later" has an hour
        // left.
        start(timer("Удочка", "rod", 0L, 1000, true),
                timer("Бровка", "feedingPoint", 0L, 1000, true),
                timer("Чай", "other", 0L, 1000, true),
                timer("off", "rod", 0L, 1000, false),
                timer("never", "rod", null, 1000, true),
                timer("later", "rod", now, HOUR, true));
        // startCommand idles the main looper, which runs the first tick.

        assertEquals(Map.of("Пора перезабросить!", "Удочка",
                "Пора перекормить!", "Точка «Бровка»",
                "Напоминание", "Чай"), alerts());
        // Three alerts plus the pinned notification.
        assertEquals(4, manager.getActiveNotifications().length);

        // cancelAll also removes the pinned notification; two more seconds of ticks must then post
        // nothing, so a run-out timer alerts only once.
        manager.cancelAll();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void stopEndsTickingRemovesThePinnedNotificationAndForgetsTheSession() {
        ServiceController<ActiveSessionService> service = start(timer("a", "rod", now, HOUR, true));

        service.withIntent(new Intent("com.lanvirel.dnevnik_rybaka.STOP")).startCommand(0, 2);

        // Duration.ZERO means nothing is queued on the main looper, so no tick was posted again
        // after STOP.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
        assertEquals(0, manager.getActiveNotifications().length);
        assertTrue(prefs.getAll().isEmpty());
        // The service stopped itself rather than being destroyed by the test.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void restartWithNullIntentRestoresTheSessionAndDoesNotAlertTwice() {
        ServiceController<ActiveSessionService> first =
                start(timer("Удочка", "rod", 0L, 1000, true), timer("b", "rod", now, HOUR, true));
        assertEquals(1, alerts().size());
        // Once the service is destroyed and its notifications are cleared, only the saved
        // preferences carry the session to the next instance.
        first.destroy();
        manager.cancelAll();

        ActiveSessionService second = Robolectric.buildService(ActiveSessionService.class).create().get();
        // Called directly with a null intent, as the system does when it restarts a service,
        // because the controller's startCommand would pass an intent.
        second.onStartCommand(null, 0, 1);
        // Runs the tick that the restart posted.
        shadowOf(getMainLooper()).idle();

        Notification pinned = shadowOf(second).getLastForegroundNotification();
        assertEquals("Озеро", text(pinned, Notification.EXTRA_TITLE));
        // Both restored timers are counted, even though none were sent in this start.
        assertEquals("2 таймеров работают", text(pinned, Notification.EXTRA_TEXT));
        // A tick is still queued, so ticking resumed after the restart.
        assertNotEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
        // "Удочка" already alerted in the first run, so the restored service must not alert for it
        // again.
        assertTrue(alerts().isEmpty());
    }
}
