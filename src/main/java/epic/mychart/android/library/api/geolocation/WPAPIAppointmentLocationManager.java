package epic.mychart.android.library.api.geolocation;

import android.content.Context;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.AppointmentArrivalFeatureStatus;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.AppointmentModeUtil;

/**
 * Watching for the patient's arrival at their next appointment.
 */
public final class WPAPIAppointmentLocationManager {

    private WPAPIAppointmentLocationManager() {
    }

    /** Told by the library when the patient arrived for a watched appointment. */
    public interface IWPAppointmentArrivalCallback {
        void didArriveForMonitoredAppointment(Context context, IWPAppointment appointment);
    }

    /**
     * Allowed when the user is signed in and at least one of their patients has arrival
     * check-in.
     */
    public static WPAccessResult accessResultForAppointmentMonitoring(Context context) {
        // A user who is not signed in gets NOT_AUTHENTICATED before any patient is looked at.
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // Stops at the first patient with arrival support; with no accounts the loop does not run
        // and MISSING_SECURITY is returned.
        for (int i = 0; i < AppSession.getAccountCount(); i++) {
            if (AppointmentModeUtil.isArrivalSupported(AppSession.getPatientForIndex(i))) {
                return WPAccessResult.ACCESS_ALLOWED;
            }
        }
        // Signed in, but none of the user's patients supports arrival check-in.
        return WPAccessResult.MISSING_SECURITY;
    }

    /** Whether arrival check-in is on, not yet set up, missing a device setting, or off. */
    public static AppointmentArrivalFeatureStatus getArrivalFeatureStatus(Context context) {
        return AppointmentLocationManager.getArrivalFeatureStatus(context);
    }

    /**
     * Chooses the next appointment to watch for arrival (from an activity, the set-up screen may
     * open first) and starts watching it; the listener hears which one, or null.
     */
    public static void updateMonitoredAppointment(Context context, AppointmentLocationManager.UpdateListener listener) {
        // The listener hears the chosen appointment, or null when there is nothing to watch.
        AppointmentLocationManager.runUpdate(context, listener);
    }

    /** The appointment watched for arrival now, or null. */
    public static IWPAppointment getMonitoredAppointment(Context context) {
        return AppointmentArrivalMonitoringManager.getMonitoredAppointment(context);
    }
}
