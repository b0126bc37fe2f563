/*
 * Builds the intent that opens the portal's post-check-in page for a visit in the shared feature
 * web view, keyed by the visit's CSN and organization id.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * The steps after a visit's check-in, on the portal's web pages.
 */
public class WebPostCheckInOnlineActivity extends FeatureWebViewActivity {
    public static Intent createIntent(Context context, String csn, OrganizationInfo organization) {
        // A null organization sends a null organization id.
        return makeIntent(context, WebPostCheckInOnlineActivity.class, "postcheckin", new Parameter("csn", csn),
                new Parameter("h2g_org_id", organization == null ? null : organization.getOrganizationId()));
    }
}
