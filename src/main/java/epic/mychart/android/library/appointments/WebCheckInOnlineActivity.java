/*
 * Builds intents that open the portal's eCheck-in page for a visit in the shared feature web view.
 * Both factories use the same mode and send the CSN and the organization id, which is null when no
 * organization is given.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * eCheck-in for a visit on the portal's web pages.
 */
public class WebCheckInOnlineActivity extends FeatureWebViewActivity {
    private static final String MODE = "echeckin";

    /**
     * telehealth and started each become the string "1" when true and null when false; started is
     * sent under the name resume.
     */
    public static Intent createIntent(Context context, String csn, OrganizationInfo organization, boolean allowed, boolean telehealth, boolean started) {
        return makeIntent(context, WebCheckInOnlineActivity.class, MODE, new Parameter("csn", csn),
                new Parameter("h2g_org_id", organization == null ? null : organization.getOrganizationId()),
                new Parameter("telehealth", telehealth ? "1" : null), new Parameter("resume", started ? "1" : null));
    }

    /**
     * This variant sends a named step and a return URL instead of the resume flag; either of them
     * may be null.
     */
    public static Intent makeIntent(Context context, String csn, OrganizationInfo organization, String step, boolean telehealth, String returnUrl) {
        return makeIntent(context, WebCheckInOnlineActivity.class, MODE, new Parameter("csn", csn),
                new Parameter("h2g_org_id", organization == null ? null : organization.getOrganizationId()),
                new Parameter("step", step), new Parameter("telehealth", telehealth ? "1" : null), new Parameter("returnUrl", returnUrl));
    }
}
