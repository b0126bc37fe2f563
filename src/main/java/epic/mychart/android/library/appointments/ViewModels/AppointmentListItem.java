package epic.mychart.android.library.appointments.ViewModels;

/**
 * A row of the appointment list.
 */
public interface AppointmentListItem {
}
