/*
 * Maps an appointment to one of two fixed, shared section orders for its details screen.
 * Admissions get the time section and get-ready; other visits also get the offer and video
 * sections.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Which sections the details of an appointment show, in order.
 */
public class AppointmentDisplayConfiguration {
    /**
     * Order for visits: offer first, then time, video and get-ready.
     * FutureDetailsSectionType.shouldDisplaySection tests each type against a given appointment.
     */
    private static final AppointmentDisplayConfiguration VISIT = new AppointmentDisplayConfiguration(
            FutureDetailsSectionType.WAIT_LIST_OFFER, FutureDetailsSectionType.TIME_AND_WAIT_LIST,
            FutureDetailsSectionType.VIDEO_VISIT, FutureDetailsSectionType.GET_READY);
    private static final AppointmentDisplayConfiguration ADMISSION = new AppointmentDisplayConfiguration(
            FutureDetailsSectionType.TIME_AND_WAIT_LIST, FutureDetailsSectionType.GET_READY);

    private final List<FutureDetailsSectionType> sections;

    private AppointmentDisplayConfiguration(FutureDetailsSectionType... sections) {
        // Made unmodifiable because each of the two instances is shared by every appointment of
        // its kind.
        this.sections = Collections.unmodifiableList(Arrays.asList(sections));
    }

    /** The same configuration object is handed out for the same kind of visit. */
    public static AppointmentDisplayConfiguration displayConfigurationForAppointment(Appointment appointment) {
        // appointment must be non-null, since isAdmissionType is called on it unchecked.
        return appointment.isAdmissionType() ? ADMISSION : VISIT;
    }

    public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
        return sections;
    }
}
