package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.sections.header.SectionHeaderState;

/**
 * A section of the appointment list as the list shows it: a header and rows.
 */
public interface AppointmentSectionViewModel {
    /**
     * The header and rows are observables the list reads.
     */
    PEChangeObservable<SectionHeaderState> getHeader();

    PEListObservable<AppointmentListItem> getItems();
}
