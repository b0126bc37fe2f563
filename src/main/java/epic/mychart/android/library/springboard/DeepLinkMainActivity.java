/*
 * Launches the pending push deep link as soon as it is created, then finishes without showing a
 * screen of its own. On any result other than LaunchSuccess, it shows the failure message as a
 * toast when there is one and opens the main activity.
 */
package epic.mychart.android.library.springboard;

import android.os.Bundle;
import android.widget.Toast;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.utilities.StringHelper;

/**
 * Opens the tapped notification's feature right after login, then the app's main screen.
 */
public class DeepLinkMainActivity extends MyChartActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeepLinkManager.DeepLinkLaunchResult result = DeepLinkManager.launchPushDeepLink(this, true);
        if (result != DeepLinkManager.DeepLinkLaunchResult.LaunchSuccess) {
            String message = DeepLinkManager.getLaunchFailureMessage(this, result);
            if (!StringHelper.isNullOrEmpty(message)) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            startActivity(MyChartManager.getMainActivityIntentInternal(this));
        }
        // Runs after both success and failure, so this activity never stays in the back stack.
        finish();
    }
}
