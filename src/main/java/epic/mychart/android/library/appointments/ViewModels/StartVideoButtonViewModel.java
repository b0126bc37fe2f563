/*
 * Drives the floating video button through two observables. Visibility is set only by
 * setAppointment and reset. The label is also switched by the start and end calls. setAppointment
 * must come first for an appointment because it is the only call that can show the button; the
 * start and end calls only swap the label between start and rejoin.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * The floating button that starts a video visit: shown for video visits, its label following the visit.
 */
public class StartVideoButtonViewModel {
    private final PEChangeObservable<Boolean> visible = new PEChangeObservable<>(false);
    public final PEChangeObservable<LocalizedText> label = new PEChangeObservable<>(null);

    /**
     * Returns both observables to their starting values.
     */
    public void reset() {
        visible.setValue(false);
        label.setValue(null);
    }

    public void setAppointment(Context context, Appointment appointment) {
        // The label goes back to start even if a video visit was under way; it becomes rejoin only
        // through onVideoVisitStarted.
        label.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_start_video));
        visible.setValue(appointment.isTelemedicine() && !appointment.isAdmissionType());
    }

    public void onVideoVisitStarted() {
        label.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_rejoin_video));
    }

    public void onVideoVisitEnded() {
        label.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_start_video));
    }

    public PEChangeObservable<Boolean> getVisible() {
        return visible;
    }
}
