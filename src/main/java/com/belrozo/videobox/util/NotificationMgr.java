package com.belrozo.videobox.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The "meeting in progress" notification.
 */
public class NotificationMgr {
    public static final int CONF_NOTIFICATION_ID = 5;

    public static void removeConfNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(CONF_NOTIFICATION_ID);
        }
    }
}
