package epic.mychart.android.library.api.general;

/**
 * How a patient's arrival for an appointment is detected.
 */
public enum WPAppointmentSelfArrivalMechanism {
    GEOLOCATION,
    BLUETOOTH_BEACONS,
    /**
     * The patient checks in by hand instead of being detected.
     */
    USER_INITIATED
}
