package epic.mychart.android.library.todo;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * A questionnaire assigned to the patient: the portal's questionnaire page.
 */
public class PatientAssignedQuestionnaireWebViewActivity extends FeatureWebViewActivity {

    public static Intent makeIntent(Context context, String csn, String surveyKey, String surveyId) {
        return makeIntent(context, PatientAssignedQuestionnaireWebViewActivity.class, "questionnaire", new Parameter("csn", csn),
                new Parameter("surveykey", surveyKey), new Parameter("surveyid", surveyId));
    }
}
