package epic.mychart.android.library.location.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.utilities.AppointmentModeUtil;

/**
 * Asks the user whether the app may watch for their arrival at the clinic. With an appointment,
 * the appointment is watched once the user agrees; the update that waited for the answer ends.
 */
public class AppointmentArrivalSetupActivity extends MyChartActivity {
    private static final String EXTRA_APPOINTMENT = "epic.mychart.android.library.location.setup.appointment";
    private static final String EXTRA_INDEX = "epic.mychart.android.library.location.setup.index";

    public static Intent createIntent(Context context, UserContext userContext) {
        return new Intent(context, AppointmentArrivalSetupActivity.class);
    }

    public static Intent makeIntent(Context context, UserContext userContext, Appointment appointment, int accountIndex) {
        return createIntent(context, userContext).putExtra(EXTRA_APPOINTMENT, appointment).putExtra(EXTRA_INDEX, accountIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_arrival_setup);
        findViewById(R.id.wp_arrival_setup_enable).setOnClickListener(v -> answer(true));
        findViewById(R.id.wp_arrival_setup_decline).setOnClickListener(v -> answer(false));
    }

    private void answer(boolean enabled) {
        AppointmentModeUtil.setArrivalEnabled(enabled);
        Appointment appointment = getIntent().getParcelableExtra(EXTRA_APPOINTMENT);
        if (enabled && appointment != null) {
            AppointmentLocationManager.monitorAppointment(this, appointment, getIntent().getIntExtra(EXTRA_INDEX, 0));
        } else if (appointment != null) {
            AppointmentLocationManager.completeUpdate(this);
        }
        setResult(enabled ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
