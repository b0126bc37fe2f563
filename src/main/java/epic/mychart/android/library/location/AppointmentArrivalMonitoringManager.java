package epic.mychart.android.library.location;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * Keeps the appointment watched for arrival across restarts.
 */
public final class AppointmentArrivalMonitoringManager {
    private static final String KEY_MONITORED = "wp_arrival_monitored_appointment";
    /** The id of the arrival notification. */
    private static final int ARRIVAL_NOTIFICATION_ID = 199;

    private AppointmentArrivalMonitoringManager() {
    }

    public static MonitoredForArrivalAppointment getMonitoredAppointment(Context context) {
        String serialized = PreferenceStore.getString(KEY_MONITORED);
        if (serialized == null) {
            return null;
        }
        MonitoredForArrivalAppointment appointment = new MonitoredForArrivalAppointment(serialized);
        return appointment.getCsn() == null ? null : appointment;
    }

    public static void startMonitoring(Context context, MonitoredForArrivalAppointment appointment) {
        PreferenceStore.putString(KEY_MONITORED, appointment.serialize());
    }

    public static void stopMonitoring(Context context) {
        PreferenceStore.remove(KEY_MONITORED);
    }

    public static void clearMonitoredAppointments(Context context) {
        stopMonitoring(context);
    }

    public static void clearArrivalNotification(Context context, MonitoredForArrivalAppointment appointment) {
        NotificationManagerCompat.from(context).cancel(ARRIVAL_NOTIFICATION_ID);
    }
}
