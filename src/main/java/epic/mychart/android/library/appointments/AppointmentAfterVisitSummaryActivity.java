package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * The summary of a past visit, on the portal's web pages.
 */
public class AppointmentAfterVisitSummaryActivity extends FeatureWebViewActivity {
    public static Intent createIntent(Context context, String csn) {
        return makeIntent(context, AppointmentAfterVisitSummaryActivity.class, "visitsummary", new Parameter("csn", csn));
    }
}
