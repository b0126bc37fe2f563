package epic.mychart.android.library.location.models;

/**
 * The state of the arrival feature on the device.
 */
public enum AppointmentArrivalFeatureStatus {
    ENABLED,
    ONBOARDING_NOT_SHOWN,
    MISSING_SETUP_REQUIREMENT,
    DISABLED
}
