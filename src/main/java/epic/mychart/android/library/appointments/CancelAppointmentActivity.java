package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * Cancelling a visit, or asking the clinic to cancel it, on the portal's web pages.
 */
public class CancelAppointmentActivity extends FeatureWebViewActivity {
    public static Intent createIntent(Context context, Appointment appointment, boolean request) {
        return makeIntent(context, CancelAppointmentActivity.class, "cancelappointment", new Parameter("csn", appointment.getCsn()),
                new Parameter("request", request ? "1" : null));
    }
}
