/*
 * Runs the foreground service behind an active fishing session. It keeps a list of reminder timers
 * and posts one sound-and-vibration alert each time a timer's interval runs out, while a quiet
 * pinned notification shows the session title and how many timers are running. Timer lists arrive
 * as a JSON string in START or UPDATE_TIMERS intents. Each list goes through parseTimers and
 * applyTimers, then saveState writes timers, fired marks and title to SharedPreferences, and
 * onCreate reads them back after a restart. checkTimers uses firedTimes so that each reset of a
 * timer alerts once.
 */
package com.lanvirel.dnevnik_rybaka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.EmptyLists;
import unnamed.NotificationBuilder;
import unnamed.NotificationHelper;
import unnamed.SessionReset;
import unnamed.SessionTicker;
import unnamed.StringFormatKt;
import unnamed.TimerEntry;
import unnamed.TitleAndText;

/**
 * Сервис активной сессии.
 *
 * Следит за таймерами и шлёт каждому сработавшему таймеру отдельное уведомление
 * с разным id (значит каждый звучит и вибрирует отдельно). Число текущих таймеров
 * показывается в закреплённом foreground-уведомлении. Состояние (таймеры, заголовок,
 * сработавшие) переживает перезапуск сервиса, если его убьют и пересоздадут.
 */
public final class ActiveSessionService extends Service {

    /**
     * Differs from the old "active_session_timers" id that onCreate deletes, so the new sound and
     * vibration settings reach a freshly created channel.
     */
    private static final String MAIN_CHANNEL_ID = "active_session_timers_v2";
    private static final String SUMMARY_CHANNEL_ID = "active_session_service";
    private static final String PREFS_NAME = "active_session_service";
    /**
     * The pinned notification always uses this id, so startForeground and the notify in
     * UPDATE_TIMERS replace the same notification instead of adding one.
     */
    private static final int SUMMARY_NOTIFICATION_ID = 1001;
    private static final String ALARM_SOUND_NAME = "fox_alarm";

    /**
     * Maps a timer id to the lastResetAtMs value it last alerted for. A new reset time means the
     * timer may alert again.
     */
    public final HashMap<String, Long> firedTimes = new HashMap<>();
    /**
     * Keeps insertion order, so saveState writes timers in the order the last JSON list gave them.
     */
    public final LinkedHashMap<String, TimerEntry> timers = new LinkedHashMap<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards against posting tickRunnable twice when START arrives while the service is already
     * ticking.
     */
    public boolean isRunning = false;
    public String sessionTitle = "Активная сессия";

    public final SessionTicker tickRunnable = new SessionTicker(this);

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older devices skip straight to
        // restoring state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // Any exception here, for example a missing channel, is ignored so that setup
                // continues.
                manager.deleteNotificationChannel("active_session_timers"); // старый канал
            } catch (Exception ignored) {
            }

            // Sound and vibration are set only when the channel is first created. Later runs find
            // the channel and leave it as it is.
            if (manager.getNotificationChannel(MAIN_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        MAIN_CHANNEL_ID,
                        "Таймеры активной сессии",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Напоминания о перезабросе удилищ и перезакорме точек");
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 250, 250, 250});
                // Points at the raw resource named by ALARM_SOUND_NAME in this package, the same
                // URI checkTimers sets on each alert for devices below API 26.
                Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + ALARM_SOUND_NAME);
                channel.setSound(soundUri, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
                manager.createNotificationChannel(channel);
            }

            // Low importance with no sound, vibration or badge, so the pinned notification never
            // alerts when its text changes.
            if (manager.getNotificationChannel(SUMMARY_CHANNEL_ID) == null) {
                NotificationChannel summaryChannel = new NotificationChannel(
                        SUMMARY_CHANNEL_ID,
                        "Активная сессия",
                        NotificationManager.IMPORTANCE_LOW
                );
                summaryChannel.setDescription("Постоянное уведомление активной сессии");
                summaryChannel.enableVibration(false);
                summaryChannel.setSound(null, null);
                summaryChannel.setShowBadge(false);
                manager.createNotificationChannel(summaryChannel);
            }
        }

        // Restores title, then timers, then fired marks. An exception at any step drops the steps
        // after it, and the service starts with whatever was already loaded.
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String title = prefs.getString("session_title", sessionTitle);
            if (title != null) sessionTitle = title;

            // applyTimers runs before firedTimes is filled, so its retainAll does not filter the
            // fired marks loaded below.
            String timersJson = prefs.getString("timers_json", null);
            if (timersJson != null && !timersJson.isEmpty()) {
                applyTimers(parseTimers(timersJson));
            }

            String firedJson = prefs.getString("fired_json", null);
            if (firedJson != null && !firedJson.isEmpty()) {
                JSONObject fired = new JSONObject(firedJson);
                Iterator<String> keys = fired.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    firedTimes.put(key, fired.getLong(key));
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart a sticky service with a null intent. It then takes the fallback
        // branch at the end.
        String action = intent != null ? intent.getAction() : null;

        // Stops ticking and removes the pinned notification before clearing SessionReset and
        // stopping the service.
        if ("com.lanvirel.dnevnik_rybaka.STOP".equals(action)) {
            isRunning = false;
            mainHandler.removeCallbacks(tickRunnable);
            stopForeground(STOP_FOREGROUND_REMOVE);
            SessionReset.clear(this);
            stopSelf();
            return START_STICKY;
        }

        // Replaces the timer list but leaves the title and the running state as they are, then
        // refreshes the pinned notification so its count matches.
        if ("com.lanvirel.dnevnik_rybaka.UPDATE_TIMERS".equals(action)) {
            String timersJson = intent.getStringExtra("timersJson");
            applyTimers(parseTimers(timersJson != null ? timersJson : "[]"));
            saveState();
            startForegroundNotification();
            // Reposts the summary with the same id so the new count shows even if startForeground
            // leaves the old content.
            new NotificationHelper(this).notify(null, SUMMARY_NOTIFICATION_ID, buildNotification());
            return START_STICKY;
        }

        // Unlike UPDATE_TIMERS, this branch can change the title and starts the tick loop if it is
        // not running yet.
        if ("com.lanvirel.dnevnik_rybaka.START".equals(action)) {
            String title = intent.getStringExtra("sessionTitle");
            if (title != null) sessionTitle = title;
            String timersJson = intent.getStringExtra("timersJson");
            applyTimers(parseTimers(timersJson != null ? timersJson : "[]"));
            saveState();
            startForegroundNotification();
            if (!isRunning) {
                isRunning = true;
                mainHandler.post(tickRunnable);
            }
            return START_STICKY;
        }

        // повторный старт после пересоздания системой: таймеры уже восстановлены в onCreate
        startForegroundNotification();
        // Restart path: timers, title and fired marks already came from onCreate, so only the
        // foreground state and the tick loop need restoring.
        if (!isRunning) {
            isRunning = true;
            mainHandler.post(tickRunnable);
        }
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        isRunning = false;
        mainHandler.removeCallbacks(tickRunnable);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Replaces the whole map. With a duplicate id, the later entry's values win but keep the first
     * entry's position.
     */
    public final void applyTimers(List<TimerEntry> newTimers) {
        timers.clear();
        for (TimerEntry entry : newTimers) {
            timers.put(entry.id, entry);
        }
        // Drops fired marks of timers that are gone, so a removed timer cannot hold a stale mark.
        firedTimes.keySet().retainAll(timers.keySet());
    }

    /**
     * Static and given the service explicitly. Takes the clock once per pass, so every timer is
     * compared against the same moment.
     */
    public static void checkTimers(ActiveSessionService service) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, TimerEntry> entry : service.timers.entrySet()) {
            String id = entry.getKey();
            TimerEntry timer = entry.getValue();
            // Disabled timers, and timers that were never reset, neither alert nor count in the
            // summary.
            if (!timer.enabled || timer.lastResetAtMs == null) continue;

            // Example: lastResetAtMs 1000 with intervalMs 60000 gives nextFire 61000, so the timer
            // alerts on the first pass at or after 61000.
            long nextFire = timer.lastResetAtMs + timer.intervalMs;
            if (now < nextFire) continue;

            Long fired = service.firedTimes.get(id);
            // After alerting for reset time 1000, later passes skip this timer until a new list
            // brings a different lastResetAtMs.
            if (fired != null && fired.longValue() == timer.lastResetAtMs) continue; // это уведомление уже было показано

            // An unknown kind, including the empty default from parseTimers, falls back to the
            // generic reminder text.
            TitleAndText titleAndText = switch (timer.kind) {
                case "rod" -> new TitleAndText("Пора перезабросить!", timer.label);
                case "feedingPoint" -> new TitleAndText("Пора перекормить!",
                        StringFormatKt.concat("Точка «", timer.label, "»"));
                default -> new TitleAndText("Напоминание", timer.label);
            };

            // Masking clears the sign bit of the hash. For id "a", hashCode is 97, so the
            // notification id is 2097, the request code is 97, and each timer gets its own alert
            // slot and PendingIntent.
            int notificationId = 2000 + (id.hashCode() & 0x7FFFFFFF);
            Intent tapIntent = new Intent(service, MainActivity.class);
            tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int requestCode = id.hashCode() & 0x7FFFFFFF;
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    service,
                    requestCode,
                    tapIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );

            NotificationBuilder builder = new NotificationBuilder(service, MAIN_CHANNEL_ID);
            builder.notification.icon = android.R.drawable.ic_popup_reminder;
            builder.contentTitle = NotificationBuilder.limitCharSequenceLength(titleAndText.title);
            builder.contentText = NotificationBuilder.limitCharSequenceLength(titleAndText.text);
            builder.priority = Notification.PRIORITY_HIGH;
            builder.category = Notification.CATEGORY_ALARM;
            builder.notification.vibrate = new long[]{0, 250, 250, 250};
            builder.setSound(Uri.parse("android.resource://" + service.getPackageName() + "/raw/" + ALARM_SOUND_NAME));
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            builder.contentIntent = pendingIntent;

            Notification notification = builder.build();

            // A missing notification permission is swallowed, but the timer is still marked as
            // fired below, so it does not retry every tick.
            try {
                new NotificationHelper(service).notify(null, notificationId, notification);
            } catch (SecurityException ignored) {
                // Нет разрешения на показ уведомлений -- молча пропускаем
            }

            // Saves after each alert so that a killed and recreated service does not repeat it.
            service.firedTimes.put(id, timer.lastResetAtMs);
            service.saveState();
        }
    }

    /**
     * After startForegroundService the service must call startForeground soon, and every start
     * path goes through here. From API 34 the service type is passed explicitly.
     */
    public final void startForegroundNotification() {
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // На Android 14+ тип foreground-сервиса передаётся явно.
            startForeground(SUMMARY_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(SUMMARY_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Always uses request code 0. The per-timer alerts use their masked id hashes as request codes;
     * only their notification ids carry the 2000 offset.
     */
    public final Notification buildNotification() {
        Intent tapIntent = new Intent(this, MainActivity.class);
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                tapIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // Counts by the same rule checkTimers uses to skip timers, so the number matches the
        // timers that can alert.
        int activeTimers = 0;
        for (TimerEntry t : timers.values()) {
            if (t.enabled && t.lastResetAtMs != null) activeTimers++;
        }

        String text;
        // Example: three counted timers give "3 таймеров работают", and zero timers give the plain
        // session text.
        if (activeTimers == 0) {
            text = "Сессия активна";
        } else if (activeTimers == 1) {
            text = "1 таймер работает";
        } else {
            text = activeTimers + " таймеров работают";
        }

        NotificationBuilder builder = new NotificationBuilder(this, SUMMARY_CHANNEL_ID);
        builder.notification.icon = android.R.drawable.ic_popup_reminder;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(sessionTitle);
        builder.contentText = NotificationBuilder.limitCharSequenceLength(text);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.priority = Notification.PRIORITY_LOW;
        builder.category = Notification.CATEGORY_SERVICE;
        builder.silent = true;
        builder.contentIntent = pendingIntent;

        return builder.build();
    }

    /**
     * Writes all three keys in one editor. apply() stores them in the background, and any JSON
     * error leaves the previous saved state in place.
     */
    public final void saveState() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            JSONArray timersArray = new JSONArray();
            for (TimerEntry t : timers.values()) {
                JSONObject obj = new JSONObject();
                obj.put("id", t.id);
                obj.put("kind", t.kind);
                obj.put("label", t.label);
                obj.put("intervalMs", t.intervalMs);
                // A null reset time is written as JSON null, which parseTimers reads back as null
                // through isNull.
                obj.put("lastResetAtMs", t.lastResetAtMs == null ? JSONObject.NULL : t.lastResetAtMs);
                obj.put("enabled", t.enabled);
                timersArray.put(obj);
            }
            JSONObject firedObj = new JSONObject();
            for (Map.Entry<String, Long> f : firedTimes.entrySet()) {
                firedObj.put(f.getKey(), f.getValue());
            }
            prefs.edit()
                    .putString("timers_json", timersArray.toString())
                    .putString("fired_json", firedObj.toString())
                    .putString("session_title", sessionTitle)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Entries without an id are skipped. A missing kind or label becomes "", a missing interval 0,
     * and a missing enabled flag false.
     */
    public static List<TimerEntry> parseTimers(String timersJson) {
        List<TimerEntry> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(timersJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String id = obj.optString("id", "");
                if (id.isEmpty()) continue;
                // Needs both checks: an absent key and an explicit JSON null both give null
                // instead of optLong's 0.
                Long lastResetAtMs = obj.has("lastResetAtMs") && !obj.isNull("lastResetAtMs")
                        ? obj.optLong("lastResetAtMs")
                        : null;
                result.add(new TimerEntry(
                        id,
                        obj.optString("kind", ""),
                        obj.optString("label", ""),
                        lastResetAtMs,
                        obj.optLong("intervalMs", 0),
                        obj.optBoolean("enabled", false)
                ));
            }
            return result;
        } catch (Exception ignored) {
            // One malformed element aborts the whole parse, so entries already read are dropped as
            // well.
            return EmptyLists.INSTANCE;
        }
    }
}
