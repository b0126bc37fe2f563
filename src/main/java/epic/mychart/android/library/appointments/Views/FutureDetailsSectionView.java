package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailsSectionViewModel;

/**
 * A view of a section of the appointment details; it needs a constructor taking only a Context.
 */
public interface FutureDetailsSectionView {
    /**
     * Binds the view to the section's view model.
     */
    void setViewModel(FutureDetailsSectionViewModel viewModel);
}
