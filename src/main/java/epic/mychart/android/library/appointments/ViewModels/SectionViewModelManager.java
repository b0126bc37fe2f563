/*
 * Gives each section of the appointment list an observable header and an observable list of rows,
 * which the view reads through getHeader and getItems. Subclasses fill both and accept a delegate
 * of their own type through setDelegate. Two nested bases split the sections by data source.
 * UpcomingSectionManager gets every list of a load at once through onAppointmentsLoaded.
 * PastSectionManager gets past appointments through one call that replaces the rows and another
 * that appends to them.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.sections.header.SectionHeaderState;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the appointment list's sections: a header, rows, and the screen's delegate.
 */
public abstract class SectionViewModelManager implements AppointmentSectionViewModel {
    /**
     * This is an empty marker type. The sections here extend it with their own callbacks, and each
     * section's setDelegate accepts only its own sub-interface.
     */
    public interface SectionDelegate {
    }

    /**
     * The header starts as null until a subclass sets it; UpcomingSectionViewModel never sets one.
     */
    protected final PEChangeObservable<SectionHeaderState> header = new PEChangeObservable<>(null);
    /**
     * The list starts empty, so getItems never returns null. Subclasses replace the rows with
     * setList or empty them with removeAll.
     */
    protected final PEListObservable<AppointmentListItem> items = new PEListObservable<>(new ArrayList<>());

    /**
     * This method is generic so the caller can pass any delegate, and each implementation checks
     * the type itself.
     */
    public abstract <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate);

    public abstract void showLoading();

    public abstract void showError();

    public abstract boolean isEnabled();

    @Override
    public PEChangeObservable<SectionHeaderState> getHeader() {
        return header;
    }

    @Override
    public PEListObservable<AppointmentListItem> getItems() {
        return items;
    }

    /** A section fed by the future-appointments call. */
    public abstract static class UpcomingSectionManager extends SectionViewModelManager {
        /** Rows come only with the loaded appointments: none while loading or after an error. */
        @Override
        public void showLoading() {
            items.removeAll();
        }

        @Override
        public void showError() {
            items.removeAll();
        }

        /** Shown to a patient who may review appointments. */
        @Override
        public boolean isEnabled() {
            // This single gate covers every upcoming section that does not override it;
            // OffersSectionViewModel swaps in its own feature check.
            return AppSession.isFeatureEnabled("APPTREVIEW");
        }

        /**
         * All five lists come from the same load. Each subclass reads only the lists it needs;
         * VisitGuideSectionViewModel, for example, reads just the upcoming list.
         */
        public abstract void onAppointmentsLoaded(List<Appointment> pastAppointments, List<Appointment> upcomingAppointments,
                                                  List<WaitListEntry> waitListEntries, List<OrganizationInfo> organizations,
                                                  List<Appointment> inProgressAppointments);
    }

    /** A section fed by the past-appointments pages. */
    public abstract static class PastSectionManager extends SectionViewModelManager {
        public abstract void setPastAppointments(List<Appointment> appointments, boolean isRefreshCompleted, List<OrganizationInfo> organizations);

        public abstract void appendPastAppointments(List<Appointment> appointments, boolean isRefreshCompleted, List<OrganizationInfo> organizations);
    }
}
