package epic.mychart.android.library.appointments.ViewModels;

/**
 * A row shown while a section loads.
 */
public class LoadingItem implements AppointmentListItem {
}
