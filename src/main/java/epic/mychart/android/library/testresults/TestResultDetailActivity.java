package epic.mychart.android.library.testresults;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * A test result's details: the portal's result page.
 */
public class TestResultDetailActivity extends FeatureWebViewActivity {

    public static Intent createIntent(Context context, PatientAccess patient, String resultId) {
        return makeIntent(context, patient == null ? 0 : patient.getPatientIndex(), resultId, null, false);
    }

    public static Intent makeIntent(Context context, int patientIndex, String resultId, String orderCsn, boolean dxr) {
        return makeIntent(context, TestResultDetailActivity.class, "labdetail", new Parameter("id", resultId),
                new Parameter("ordercsn", orderCsn), new Parameter("dxr", dxr ? "1" : null));
    }
}
