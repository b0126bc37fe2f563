package epic.mychart.android.library.telemedicine;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * The waiting room of a video visit whose provider has not joined yet: the portal's page.
 */
public class TelehealthWaitingRoomActivity extends FeatureWebViewActivity {
    public static Intent createIntent(Context context, Appointment appointment) {
        // makeIntent drops a null csn or fdi, so the page opens without that parameter.
        return makeIntent(context, TelehealthWaitingRoomActivity.class, "waitingroom", new Parameter("csn", appointment.getCsn()),
                new Parameter("fdi", appointment.getWaitingRoomFdiId()));
    }
}
