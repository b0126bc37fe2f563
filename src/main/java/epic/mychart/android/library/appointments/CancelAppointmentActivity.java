/*
 * Builds a screen from createIntent's extras that shows the visit's date and type and takes a
 * free-text comment. On confirm, it passes the visit, the mode and the comment to
 * AppointmentService.cancelAppointment. The listener then either sets the screen's result and
 * finishes, or re-enables the button and shows a server error.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.alerts.AppointmentDialogs;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.HttpResponse;

/**
 * Cancels a visit, or asks the clinic to cancel it, with the patient's comment. A canceled visit
 * ends the screen with result {@link #RESULT_CANCELED_APPOINTMENT} and the visit's CSN in
 * extras_canceled_appts (isDirCancel set); a sent request ends it with RESULT_OK.
 */
public class CancelAppointmentActivity extends MyChartActivity {
    /**
     * The result code for a direct cancel. The value 101 keeps it apart from RESULT_OK and
     * RESULT_CANCELED.
     */
    public static final int RESULT_CANCELED_APPOINTMENT = 101;
    /**
     * The intent extra keys that createIntent writes and onCreate reads.
     */
    private static final String EXTRA_APPOINTMENT = "epic.mychart.android.library.appointments.CancelAppointmentActivity#appointment";
    private static final String EXTRA_REQUEST = "epic.mychart.android.library.appointments.CancelAppointmentActivity#request";

    /**
     * Passing request as true asks the clinic to cancel instead of canceling directly. It switches
     * the title, the button text and the result code.
     */
    public static Intent createIntent(Context context, Appointment appointment, boolean request) {
        return new Intent(context, CancelAppointmentActivity.class).putExtra(EXTRA_APPOINTMENT, appointment)
                .putExtra(EXTRA_REQUEST, request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_apt_cancel_appointment);
        // The visit may be missing from the intent, in which case the visit line is left blank.
        final Appointment appointment = getIntent().getParcelableExtra(EXTRA_APPOINTMENT);
        final boolean request = getIntent().getBooleanExtra(EXTRA_REQUEST, false);
        setTitle(request ? R.string.wp_appointment_cancel_request_title : R.string.wp_appointment_cancel);
        ((TextView) findViewById(R.id.wp_apt_cancel_visit)).setText(appointment == null ? null
                : getString(R.string.wp_appointment_time_and_place, appointment.getDateText(), appointment.getVisitTypeText(this)));
        final EditText comment = findViewById(R.id.wp_apt_cancel_comment);
        TextView confirm = findViewById(R.id.wp_apt_cancel_confirm);
        confirm.setText(request ? R.string.wp_appointment_cancel_request_button : R.string.wp_appointment_cancel);
        confirm.setOnClickListener(v -> {
            // The button is disabled while the call runs, so a second tap sends no second cancel.
            // It is re-enabled only on failure.
            v.setEnabled(false);
            AppointmentService.cancelAppointment(appointment, request, comment.getText().toString(), new AppointmentService.CancelAppointmentListener() {
                @Override
                public void onCanceled() {
                    // isDirCancel is true only for a direct cancel.
                    Intent data = new Intent().putExtra("isDirCancel", !request);
                    if (request) {
                        setResult(RESULT_OK, data);
                    } else {
                        // The CSN goes into a one-element ArrayList, the type that
                        // putStringArrayListExtra takes.
                        data.putStringArrayListExtra("extras_canceled_appts", new ArrayList<>(Collections.singletonList(appointment.getCsn())));
                        setResult(RESULT_CANCELED_APPOINTMENT, data);
                    }
                    finish();
                }

                @Override
                public void onFailure(HttpResponse error) {
                    // The screen stays open on failure, so the patient can retry with the same
                    // comment.
                    v.setEnabled(true);
                    AppointmentDialogs.showServerError(CancelAppointmentActivity.this);
                }
            });
        });
    }
}
