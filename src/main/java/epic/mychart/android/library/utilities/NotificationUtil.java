/*
 * Posts the library's notifications on one shared channel, which is created first on Android 8.0
 * and later. A tap opens a given intent, and the community-update notice opens the app's launch
 * screen. Also builds the ongoing notification that the arrival monitoring service shows while it
 * runs.
 */
package epic.mychart.android.library.utilities;

import android.app.NotificationChannel;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;

/**
 * The library's notifications.
 */
public final class NotificationUtil {
    /**
     * The single channel every notification here is posted on.
     */
    private static final String CHANNEL = "epic.mychart.android.library.notifications";
    /**
     * A fixed id, so a newer community update replaces the previous one rather than stacking.
     */
    private static final int COMMUNITY_UPDATE_ID = 4311;

    private NotificationUtil() {
    }

    private static void ensureChannel(Context context) {
        // Channels exist only from API 26, and creating one whose id already exists does not add a
        // second.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** A notification that opens the intent when tapped. */
    public static void showNotification(Context context, String title, String message, int id, Intent intent, int pendingIntentFlags) {
        ensureChannel(context);
        // The notification id doubles as the request code, so each id has its own pending intent.
        // FLAG_IMMUTABLE is added whatever flags the caller gives.
        PendingIntent tap = PendingIntent.getActivity(context, id, intent, pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(context).notify(id, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.branding_actionbar_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    /** The notification of the arrival monitoring service while it watches for the patient's arrival. */
    public static Notification createForegroundNotification(Service service, boolean beacon) {
        // The channel must exist before the notification is posted.
        ensureChannel(service);
        return new NotificationCompat.Builder(service, CHANNEL)
                .setSmallIcon(R.drawable.branding_actionbar_logo)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(beacon ? R.string.wp_arrival_monitoring_beacon_notification
                        : R.string.wp_arrival_monitoring_notification))
                .setOngoing(true)
                .build();
    }

    /** The outcome of a linked-organization refresh that ended while the app was away. */
    public static void showCommunityUpdateNotification(Context context, AuthenticateResponse user, String updated, String failed,
                                                       String nickname, String provider, String organization) {
        // An empty or null failed list picks the success text with the updated names; otherwise
        // the failure text names the failed ones.
        String message = StringHelper.isNullOrEmpty(failed) ? context.getString(R.string.wp_community_update_done, updated)
                : context.getString(R.string.wp_community_update_failed, failed);
        // The launch intent may be null, and then an empty intent is used.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT makes an existing pending intent with this request code take the new
        // intent.
        showNotification(context, nickname, message, COMMUNITY_UPDATE_ID, open == null ? new Intent() : open, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
