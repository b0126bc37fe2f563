package epic.mychart.android.library.appointments.Models;

/**
 * How the patient schedules visits: in the app's own screens or on the portal's web pages.
 */
public enum SchedulingType {
    NATIVE,
    WEB
}
