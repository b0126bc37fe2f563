package epic.mychart.android.library.location;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.location.services.AppointmentArrivalService;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * Keeps the appointment watched for arrival across restarts, and has the monitoring service
 * watch it.
 */
public final class AppointmentArrivalMonitoringManager {
    private static final String KEY_MONITORED = "wp_arrival_monitored_appointment";
    private static final String ACTION_STOP_MONITORING = "epic.mychart.android.library.location.stopMonitoringAppointment";
    /** The id of the arrival notification. */
    private static final int ARRIVAL_NOTIFICATION_ID = 199;

    private AppointmentArrivalMonitoringManager() {
    }

    public static MonitoredForArrivalAppointment getMonitoredAppointment(Context context) {
        String serialized = PreferenceStore.getString(KEY_MONITORED);
        // Nothing stored.
        if (serialized == null) {
            return null;
        }
        MonitoredForArrivalAppointment appointment = new MonitoredForArrivalAppointment(serialized);
        // A stored value that fails to parse has no CSN and counts as nothing monitored.
        return appointment.getCsn() == null ? null : appointment;
    }

    /**
     * The monitored appointment whose geofence has the request id, or null; when it is found and
     * stop is set, it is no longer watched.
     */
    public static MonitoredForArrivalAppointment getAppointment(Context context, String geofenceRequestId, boolean stop) {
        MonitoredForArrivalAppointment appointment = getMonitoredAppointment(context);
        // Only one appointment is kept, so events for any other request id are ignored.
        if (appointment == null || !appointment.getGeofenceRequestId().equals(geofenceRequestId)) {
            return null;
        }
        if (stop) {
            stopMonitoring(context);
        }
        return appointment;
    }

    /** Remembers the appointment and has the monitoring service watch it. */
    public static void startMonitoring(Context context, MonitoredForArrivalAppointment appointment) {
        // The same serialized form is stored and handed to the service.
        PreferenceStore.putString(KEY_MONITORED, appointment.serialize());
        Intent intent = new Intent(context, AppointmentArrivalService.class).putExtra("appt", appointment.serialize());
        // The service must then go to the foreground promptly, or the system stops it.
        ContextCompat.startForegroundService(context, intent);
    }

    /** Forgets the monitored appointment; the service stops watching it. */
    public static void stopMonitoring(Context context) {
        // Read before removing, so the broadcast can carry the appointment.
        MonitoredForArrivalAppointment appointment = getMonitoredAppointment(context);
        PreferenceStore.remove(KEY_MONITORED);
        // With nothing stored, no broadcast is sent.
        if (appointment != null) {
            // setPackage limits the broadcast to this app's receivers.
            Intent stop = new Intent(ACTION_STOP_MONITORING).setPackage(context.getPackageName())
                    .putExtra("apptstop", appointment.serialize());
            context.sendBroadcast(stop);
        }
    }

    public static void clearMonitoredAppointments(Context context) {
        stopMonitoring(context);
    }

    public static void clearArrivalNotification(Context context, MonitoredForArrivalAppointment appointment) {
        // One fixed id, so whichever arrival notification is shown is removed.
        NotificationManagerCompat.from(context).cancel(ARRIVAL_NOTIFICATION_ID);
    }
}
