package epic.mychart.android.library.familyaccess;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.springboard.FeatureWebViewActivity;

/**
 * Family access: the portal's page where the user shares their record or asks for access.
 */
public class WebFamilyAccessActivity extends FeatureWebViewActivity {

    /**
     * Builds this screen's intent, passing "familyaccess" to the shared web-view launcher.
     */
    public static Intent makeIntent(Context context) {
        return makeIntent(context, WebFamilyAccessActivity.class, "familyaccess");
    }
}
