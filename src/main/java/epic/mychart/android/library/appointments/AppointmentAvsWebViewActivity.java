package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.springboard.FeatureWebViewActivity;

import java.util.ArrayList;

/**
 * The after-visit summary of a past visit or admission on the portal's web pages.
 */
public class AppointmentAvsWebViewActivity extends FeatureWebViewActivity {
    private static final String MODE = "visitsummary";

    /**
     * A true flag is sent as "1". A false flag gets a null value, not "0".
     */
    private static Parameter flag(String name, boolean value) {
        return new Parameter(name, value ? "1" : null);
    }

    /**
     * All four summary variants open the same visitsummary page and differ only in their
     * parameters.
     */
    public static Intent createIntent(Context context, String csn, String orgId, boolean fullSummary, boolean admission) {
        return makeIntent(context, AppointmentAvsWebViewActivity.class, MODE, new Parameter("csn", csn),
                new Parameter("h2g_org_id", orgId), flag("full", fullSummary), flag("admission", admission));
    }

    /** The mobile-optimised summary; the document flag asks for the summary's own document. */
    public static Intent createMobileIntent(Context context, String csn, String orgId, boolean admission, boolean hasDocument, String returnUrl) {
        return makeIntent(context, AppointmentAvsWebViewActivity.class, MODE, new Parameter("csn", csn),
                new Parameter("h2g_org_id", orgId), flag("mobile", true), flag("admission", admission), flag("document", hasDocument),
                new Parameter("returnUrl", returnUrl));
    }

    /** A summary the server gives as its own address: opened as that page. */
    public static Intent createUrlIntent(Context context, String url, String orgId) {
        return TitledWebViewActivity.createIntent(context, url, new ArrayList<>());
    }
}
