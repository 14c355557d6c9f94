/*
 * Forgets a stopped session, so that neither the next start nor a restart of the service brings it
 * back.
 */
package unnamed;

import android.content.Context;

public final class SessionReset {

    private SessionReset() {
    }

    /**
     * Clears the service's saved state: timers_json, fired_json and session_title.
     */
    public static void clear(Context context) {
        context.getSharedPreferences("active_session_service", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }
}
