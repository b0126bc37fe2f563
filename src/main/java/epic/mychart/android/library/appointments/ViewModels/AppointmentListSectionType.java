package epic.mychart.android.library.appointments.ViewModels;

import java.util.Arrays;
import java.util.List;

/**
 * The sections of the appointment list, in the order they show.
 */
public enum AppointmentListSectionType {
    /**
     * The order of the constants is the display order. Moving one changes every index after it.
     */
    PVG(VisitGuideSectionViewModel.class),
    OFFERS(OffersSectionViewModel.class),
    UPCOMING(UpcomingSectionViewModel.class),
    FUTURE(FutureSectionViewModel.class),
    INPROGRESS(InProgressSectionViewModel.class),
    PAST(PastSectionViewModel.class);

    private final Class<? extends SectionViewModelManager> viewModelClass;

    AppointmentListSectionType(Class<? extends SectionViewModelManager> viewModelClass) {
        this.viewModelClass = viewModelClass;
    }

    public static List<AppointmentListSectionType> orderedSections() {
        // A new fixed-size list on each call: elements can be set, but not added or removed.
        return Arrays.asList(values());
    }

    public Class<? extends SectionViewModelManager> getViewModelClass() {
        return viewModelClass;
    }

    /** The section's position in the list of sections. */
    public int index() {
        // The ordinal, so it shifts whenever constants are reordered.
        return ordinal();
    }
}
