/*
 * Shows the portal's health advisories feature in a web view, opened for one advisory.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * Marking a health advisory done: the portal's page for it.
 */
public class HealthAdvisoryMarkCompleteActivity extends FeatureWebViewActivity {

    public static Intent makeIntent(Context context, String advisoryId, String topicId, String viaPortal, String viaOrgId) {
        // The base class builds the intent for the healthadvisories feature. The advisory id,
        // topic id, viaportal and viaorgid values are passed as named parameters.
        return makeIntent(context, HealthAdvisoryMarkCompleteActivity.class, "healthadvisories", new Parameter("id", advisoryId),
                new Parameter("topicid", topicId), new Parameter("viaportal", viaPortal), new Parameter("viaorgid", viaOrgId));
    }
}
