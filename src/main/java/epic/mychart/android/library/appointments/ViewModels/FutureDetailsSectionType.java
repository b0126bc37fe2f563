/*
 * Lists the detail sections. Each constant supplies its own shouldDisplaySection test on the
 * appointment in the load parameters and names the view model class to build, while all constants
 * share one view class.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.view.View;

import epic.mychart.android.library.appointments.Views.DetailsSectionView;

/**
 * The sections of the appointment details, each with its view model and view.
 */
public enum FutureDetailsSectionType {
    /**
     * Shown for every appointment, whatever the parameters.
     */
    TIME_AND_WAIT_LIST(TimeAndWaitListSectionViewModel.class) {
        @Override
        public boolean shouldDisplaySection(SectionLoadParams params) {
            return true;
        }
    },
    VIDEO_VISIT(VideoVisitSectionViewModel.class) {
        @Override
        public boolean shouldDisplaySection(SectionLoadParams params) {
            return params.getAppointment().isTelemedicine();
        }
    },
    WAIT_LIST_OFFER(WaitListOfferSectionViewModel.class) {
        @Override
        public boolean shouldDisplaySection(SectionLoadParams params) {
            return params.getAppointment().getWaitListEntry() != null;
        }
    },
    GET_READY(GetReadySectionViewModel.class) {
        @Override
        public boolean shouldDisplaySection(SectionLoadParams params) {
            // Shown when any one of four conditions holds. For example, no questionnaires, no
            // check-in steps and no copay, but one additional action, still shows the section. The
            // appointment and its three lists must be non-null.
            return !params.getAppointment().getQuestionnaires().isEmpty() || !params.getAppointment().getCheckInSteps().isEmpty()
                    || params.getAppointment().getCopay() != null || !params.getAppointment().getAdditionalActions().isEmpty();
        }
    };

    private final Class<? extends FutureDetailsSectionViewModel> viewModelClass;

    FutureDetailsSectionType(Class<? extends FutureDetailsSectionViewModel> viewModelClass) {
        this.viewModelClass = viewModelClass;
    }

    /**
     * Each constant has to supply this test; three of them read params.getAppointment() without a
     * null check.
     */
    public abstract boolean shouldDisplaySection(SectionLoadParams params);

    public Class<? extends FutureDetailsSectionViewModel> getSectionViewModelClass() {
        return viewModelClass;
    }

    /** Every section shows its title and text in the same kind of view. */
    public Class<? extends View> getSectionViewClass() {
        // Returns the same view for every constant; only the view model differs.
        return DetailsSectionView.class;
    }
}
