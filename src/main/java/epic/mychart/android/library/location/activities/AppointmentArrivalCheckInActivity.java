/*
 * Opens the portal's arrival page for one visit. makeIntent packs the check-in data into the
 * launch intent. readLaunchExtras turns that data into the page's mode and a csn query parameter
 * before the base web activity reads the intent. Closing the screen clears the arrival-in-progress
 * flag in AppointmentLocationManager.
 */
package epic.mychart.android.library.location.activities;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

/**
 * Telling the clinic the patient has arrived for a visit: the portal's arrival page for the
 * visit of the check-in data.
 */
public class AppointmentArrivalCheckInActivity extends FeatureWebViewActivity {
    private static final String EXTRA_DATA = "epic.mychart.android.library.location.checkindata";

    public static Intent makeIntent(Context context, PatientContext patientContext, CheckInData data) {
        return new Intent(context, AppointmentArrivalCheckInActivity.class).putExtra(EXTRA_DATA, data);
    }

    @Override
    protected void readLaunchExtras(Intent intent) {
        // Null when the intent carries no check-in data; the page then opens with an empty
        // parameter list instead of failing.
        CheckInData data = intent.getParcelableExtra(EXTRA_DATA);
        ArrayList<Parameter> parameters = new ArrayList<>();
        if (data != null) {
            parameters.add(new Parameter("csn", data.getCsn()));
        }
        // The mode and parameters are written onto the intent before the base class reads the
        // launch extras, so they are part of what it reads.
        intent.putExtra(EXTRA_MODE, "arrival");
        intent.putParcelableArrayListExtra("queryparameters", parameters);
        super.readLaunchExtras(intent);
    }

    @Override
    public void finish() {
        // The arrival has been handled once the screen closes.
        AppointmentLocationManager.setArrivalInProgress(false);
        super.finish();
    }
}
