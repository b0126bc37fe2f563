package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * The visit's type, date and place.
 */
public class TimeAndWaitListSectionViewModel extends FutureDetailsSectionViewModel {
    private SectionLoadParams params;

    @Override
    public void load(SectionLoadParams params) {
        this.params = params;
        final Appointment appointment = params.getAppointment();
        title.setValue(appointment.getVisitType());
        text.setValue(new LocalizedText.StringProviderText(context -> {
            String department = appointment.getDepartmentName();
            String date = appointment.getDateText() == null ? "" : appointment.getDateText();
            return department == null ? date : context.getString(R.string.wp_appointment_time_and_place, date, department);
        }));
    }

    /** Shows the section again from the appointment it was loaded with. */
    public void refresh() {
        if (params != null) {
            load(params);
        }
    }
}
