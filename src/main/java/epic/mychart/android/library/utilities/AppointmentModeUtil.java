package epic.mychart.android.library.utilities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.utilities.AppointmentFilters;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;

/**
 * Whether the device and the user are set up for arrival check-in.
 */
public final class AppointmentModeUtil {
    static final String KEY_ONBOARDING_COMPLETE = "wp_arrival_onboarding_complete";
    static final String KEY_ARRIVAL_ENABLED = "wp_arrival_enabled";

    private AppointmentModeUtil() {
    }

    public static boolean isArrivalSupported(PatientAccess patient) {
        return patient != null && patient.hasSecurityPoint("APPTARRIVAL");
    }

    public static boolean isEligibleForArrival(Appointment appointment) {
        return AppointmentFilters.isEligibleForArrival(appointment);
    }

    /** The user finished the arrival setup, one way or the other. */
    public static boolean isOnboardingComplete() {
        return PreferenceStore.getBoolean(KEY_ONBOARDING_COMPLETE, false);
    }

    /** The user turned arrival on and the device gives the app its location. */
    public static boolean isArrivalEnabled(Context context) {
        return isOnboardingComplete() && PreferenceStore.getBoolean(KEY_ARRIVAL_ENABLED, false) && isLocationEnabled(context)
                && PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The user turned arrival on, but location or its permission is off. */
    public static boolean isMissingSetupRequirement() {
        Context context = MyChartManager.applicationContext;
        return PreferenceStore.getBoolean(KEY_ARRIVAL_ENABLED, false) && context != null && !isArrivalEnabled(context);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isLocationEnabled();
    }

    /** The arrival is watched by the place's Bluetooth beacon. */
    public static boolean usesBeacon(MonitoredForArrivalAppointment appointment) {
        return appointment.getSelfArrivalMechanism() == WPAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS
                && !StringHelper.isNullOrEmpty(appointment.getBeaconUuid());
    }

    /** The arrival is watched by a geofence around the department. */
    public static boolean usesGeofence(MonitoredForArrivalAppointment appointment) {
        return appointment.getSelfArrivalMechanism() == WPAppointmentSelfArrivalMechanism.GEOLOCATION && appointment.hasLocation();
    }

    @SuppressWarnings("MissingPermission")
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** A geofence can be watched for the appointment: its department has a place. */
    public static boolean canMonitor(MonitoredForArrivalAppointment appointment) {
        return appointment.hasLocation();
    }

    /** Records the user's answer to the arrival setup. */
    public static void setAppointmentArrivalEnabled(boolean enabled) {
        PreferenceStore.putBoolean(KEY_ONBOARDING_COMPLETE, true);
        PreferenceStore.putBoolean(KEY_ARRIVAL_ENABLED, enabled);
    }

    /** Arrival is first turned on through the permissions screen; later only the settings are checked. */
    public static boolean shouldShowArrivalPermissions() {
        return !isOnboardingComplete();
    }
}
