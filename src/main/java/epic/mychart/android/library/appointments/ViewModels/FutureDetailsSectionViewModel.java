package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.customobjects.LocalizedText;

import java.util.Collections;
import java.util.List;

/**
 * Base of the sections of the appointment details: a title, a text and the section's actions,
 * filled by load.
 */
public abstract class FutureDetailsSectionViewModel {
    public final PEChangeObservable<LocalizedText> title = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> text = new PEChangeObservable<>(null);
    /**
     * Starts empty rather than null, so a view bound before load shows no buttons.
     */
    public final PEChangeObservable<List<SectionAction>> actions = new PEChangeObservable<>(Collections.emptyList());
    /**
     * Read when an action runs, not when load builds it, so setParent must come before any button
     * is tapped.
     */
    protected FutureAppointmentViewModel parent;

    public void setParent(FutureAppointmentViewModel parent) {
        this.parent = parent;
    }

    public abstract void load(SectionLoadParams params);
}
