package epic.mychart.android.library.api.geolocation;

/**
 * An appointment watched for the patient's arrival.
 */
public interface IWPAppointment {

    /** The outcome of an arrival check-in. */
    enum WPAppointmentArrivalStatus {
        ARRIVED,
        /**
         * Reported when the check-in did not mark the patient arrived.
         */
        NOT_ARRIVED
    }
}
