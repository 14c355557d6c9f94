/*
 * Posts notifications through the system's NotificationManager.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationHelper {

    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts the notification, replacing any earlier one with the same tag and id.
     */
    public void notify(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}
