package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * The summary of a past visit, on the portal's web pages.
 */
public class AppointmentAfterVisitSummaryActivity extends FeatureWebViewActivity {
    /**
     * The visit is named by its CSN alone, on the visitsummary page.
     */
    public static Intent createIntent(Context context, String csn) {
        return makeIntent(context, AppointmentAfterVisitSummaryActivity.class, "visitsummary", new Parameter("csn", csn));
    }

    /** The summary of a visit, at another organization when external. */
    public static Intent createIntent(Context context, String csn, String orgId, boolean external) {
        return makeIntent(context, AppointmentAfterVisitSummaryActivity.class, "visitsummary", new Parameter("csn", csn),
                new Parameter("h2g_org_id", external ? orgId : null));
    }
}
