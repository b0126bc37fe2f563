package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * The start of scheduling a new visit: the portal's scheduling page, told where the patient
 * came from.
 */
public class ScheduleStartActivity extends FeatureWebViewActivity {
    /** The screen scheduling was started from. */
    public enum Origin {
        APPOINTMENTS_ACTIVITY
    }

    public static Intent createIntent(Context context, Origin origin) {
        // Locale.US keeps the lowercasing independent of the device language. For example,
        // APPOINTMENTS_ACTIVITY becomes "appointments_activity".
        return makeIntent(context, ScheduleStartActivity.class, "scheduling", new Parameter("origin", origin.name().toLowerCase(java.util.Locale.US)));
    }
}
