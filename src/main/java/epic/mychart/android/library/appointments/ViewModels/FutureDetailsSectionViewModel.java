package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * Base of the sections of the appointment details: a title and a text, filled by load.
 */
public abstract class FutureDetailsSectionViewModel {
    public final PEChangeObservable<LocalizedText> title = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> text = new PEChangeObservable<>(null);
    protected FutureAppointmentViewModel parent;

    public void setParent(FutureAppointmentViewModel parent) {
        this.parent = parent;
    }

    public abstract void load(SectionLoadParams params);
}
