/*
 * Shows the license agreement and records its acceptance in the preference store; isAccepted reads
 * that flag, which is false until the accept button has been pressed.
 */
package epic.mychart.android.library.prelogin;

import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * The app's license agreement, accepted once on this device.
 */
public class EulaActivity extends MyChartActivity {
    private static final String KEY_ACCEPTED = "Preference_EulaAccepted";

    public static boolean isAccepted() {
        return PreferenceStore.getBoolean(KEY_ACCEPTED, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_eula);
        setTitle(R.string.wp_eula_title);
        // Only this button sets the flag; leaving the screen any other way finishes without
        // RESULT_OK and keeps isAccepted false.
        findViewById(R.id.wp_eula_accept).setOnClickListener(v -> {
            PreferenceStore.putBoolean(KEY_ACCEPTED, true);
            setResult(RESULT_OK);
            finish();
        });
    }
}
