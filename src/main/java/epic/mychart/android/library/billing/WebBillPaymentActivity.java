/*
 * Builds the intent that opens the portal's billing page in the shared feature web view for one
 * visit, identified only by its CSN.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * Paying a visit's copay on the portal's web pages.
 */
public class WebBillPaymentActivity extends FeatureWebViewActivity {
    public static Intent createIntent(Context context, String csn) {
        return makeIntent(context, WebBillPaymentActivity.class, "billing", new Parameter("csn", csn));
    }
}
