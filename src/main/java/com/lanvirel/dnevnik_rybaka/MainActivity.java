/*
 * Main screen that sends START, UPDATE_TIMERS and STOP intents to the session service. A start
 * that fails while the activity is in the background is kept and retried in onResume.
 */
package com.lanvirel.dnevnik_rybaka;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import unnamed.BaseActivity;
import unnamed.SessionReset;

/**
 * Главная активность приложения; запускает и останавливает ActiveSessionService.
 */
public final class MainActivity extends BaseActivity {

    public final String channelName = "dnevnik_rybaka/active_session_service";
    /**
     * Holds only the most recent start that failed. A later failure overwrites it.
     */
    public Intent pendingStartIntent = null;

    @Override
    public final void onResume() {
        super.onResume();
        // Clears the field before retrying, so a second failure is logged and not retried again.
        if (pendingStartIntent != null) {
            Intent pending = pendingStartIntent;
            pendingStartIntent = null;
            try {
                startForegroundService(pending);
            } catch (Exception e) {
                Log.w("MainActivity", "Не удалось запустить сервис в onResume", e);
            }
        }
    }

    public final void dispatchServiceIntent(Intent intent) {
        // STOP never reaches onStartCommand. The activity clears SessionReset itself because the
        // service's onDestroy does not, and drops a deferred start so onResume does not restart it.
        if ("com.lanvirel.dnevnik_rybaka.STOP".equals(intent.getAction())) {
            pendingStartIntent = null;
            SessionReset.clear(this);
            stopService(new Intent(this, ActiveSessionService.class));
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForegroundService(intent);
            } catch (Exception e) {
                Log.w("MainActivity", "Старт FGS отложен до onResume: " + e.getMessage());
                // Нельзя стартовать сервис когда activity в background.
                // Сохраняем intent и запустим в onResume.
                pendingStartIntent = intent;
            }
        } else {
            startService(intent);
        }
    }
}
