/*
 * Hosts the arrival permissions fragment and gets its answer through ArrivalFlowListener.
 * createIntent builds the component intent around the fragment from
 * LocationSettingsFragmentFactory and retargets it to this class, and makeIntent adds an
 * appointment and account index. When the answer comes, a refusal turns arrival off. With an
 * appointment, an acceptance starts monitoring it and a refusal completes the pending update.
 */
package epic.mychart.android.library.location.activities;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.arrivalpermissions.LocationSettingsFragmentFactory;
import epic.mychart.android.library.location.interfaces.ArrivalFlowListener;
import epic.mychart.android.library.utilities.AppointmentModeUtil;

/**
 * Sets up arrival check-in: the arrival permissions screen. With an appointment, the appointment
 * is watched once the user turns arrival on; the update that waited for the answer ends.
 */
public class AppointmentArrivalSetupActivity extends ComponentActivity implements ArrivalFlowListener {
    private static final String EXTRA_APPOINTMENT = "epic.mychart.android.library.location.setup.appointment";
    private static final String EXTRA_INDEX = "epic.mychart.android.library.location.setup.index";

    public static Intent createIntent(Context context, UserContext userContext) {
        // setClass swaps the generic component activity for this class as the target and keeps the
        // fragment extras that ComponentActivity.createIntent put on the intent.
        return ComponentActivity.createIntent(context, LocationSettingsFragmentFactory.create(userContext))
                .setClass(context, AppointmentArrivalSetupActivity.class);
    }

    public static Intent makeIntent(Context context, UserContext userContext, Appointment appointment, int accountIndex) {
        return createIntent(context, userContext).putExtra(EXTRA_APPOINTMENT, appointment).putExtra(EXTRA_INDEX, accountIndex);
    }

    @Override
    public void onArrivalPermissionsResult(boolean enabled) {
        // Only a refusal is stored here; an acceptance leaves the enabled setting as it was.
        if (!enabled) {
            AppointmentModeUtil.setAppointmentArrivalEnabled(false);
        }
        Appointment appointment = getIntent().getParcelableExtra(EXTRA_APPOINTMENT);
        // An intent built by createIntent alone has no appointment, so nothing more happens. The
        // account index falls back to 0 when the extra is missing.
        if (enabled && appointment != null) {
            AppointmentLocationManager.monitorAppointment(this, appointment, getIntent().getIntExtra(EXTRA_INDEX, 0));
        } else if (appointment != null) {
            // Refused with an appointment: no monitoring starts, but the waiting update is still
            // completed.
            AppointmentLocationManager.completeUpdate(this);
        }
    }
}
