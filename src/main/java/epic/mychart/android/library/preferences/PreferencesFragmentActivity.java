/*
 * Opens the portal's app preferences page in the feature web view by defaulting the launch mode to
 * apppreferences; a mode already in the intent is kept.
 */
package epic.mychart.android.library.preferences;

import android.content.Intent;

import epic.mychart.android.library.springboard.FeatureWebViewActivity;

/**
 * The app's preferences: the portal's app preferences page.
 */
public class PreferencesFragmentActivity extends FeatureWebViewActivity {

    @Override
    protected void readLaunchExtras(Intent intent) {
        // The default goes in before the parent reads the extras, so the parent sees it.
        if (!intent.hasExtra(EXTRA_MODE)) {
            intent.putExtra(EXTRA_MODE, "apppreferences");
        }
        super.readLaunchExtras(intent);
    }
}
