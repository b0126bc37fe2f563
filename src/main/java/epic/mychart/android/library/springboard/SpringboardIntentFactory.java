package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.appointments.AppointmentListFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.utilities.AppSession;

/**
 * Makes the intents that open the library's features.
 */
public final class SpringboardIntentFactory {

    private SpringboardIntentFactory() {
    }

    /**
     * The feature's screen for a deep link: an appointment opens its details, the appointment
     * list and the arrival set-up open their own screens, the features that only act (log out,
     * external payment) get an intent that just carries the link's parameters, and an
     * unsupported feature gets none.
     */
    public static Intent createIntent(Context context, BaseFeatureType feature, String url) {
        switch (feature) {
            case UNSUPPORTED:
                // Null means this feature has no screen to open.
                return null;
            case LOGOUT:
            case EXTERNAL_PAYMENT_WINDOW:
                // This intent is empty, with no component or extras, because these features act
                // rather than open a screen.
                return new Intent();
            case FUTURE_APPOINTMENT: {
                Uri uri = Uri.parse(url);
                // Without a csn there is no appointment to show, so the feature's default screen
                // opens instead.
                String csn = uri.getQueryParameter("csn");
                if (csn != null) {
                    return FutureAppointmentFragment.createIntent(context, csn,
                            Boolean.parseBoolean(uri.getQueryParameter("isCsnEncrypted")), null, null, false);
                }
                return createDefaultIntent(context, feature);
            }
            case APPOINTMENTS_LIST:
                // The csn may be null here. Unlike FUTURE_APPOINTMENT, the list screen opens
                // either way.
                return AppointmentListFragment.createIntent(context, Uri.parse(url).getQueryParameter("csn"));
            case APPOINTMENT_ARRIVAL_SETUP:
                // This screen gets the user context, while the default screens get the patient
                // context.
                return AppointmentArrivalSetupActivity.createIntent(context, AppSession.getUserContext());
            default:
                return createDefaultIntent(context, feature);
        }
    }

    /** The feature's screen with no parameters: its component's, else its own. */
    public static Intent createDefaultIntent(Context context, BaseFeatureType feature) {
        return feature.getComponentIntent(context, AppSession.getPatientContext());
    }

    /** The feature's own screen (its portal page in the web screen unless it names another). */
    static Intent createFeatureIntent(Context context, BaseFeatureType feature) {
        // GENERIC_MO_JUMP always gets the bare web screen. This intent sets no mode or parameters.
        if (feature == BaseFeatureType.GENERIC_MO_JUMP) {
            return new Intent(context, FeatureWebViewActivity.class);
        }
        // Null when the feature names no screen class.
        if (feature.getActivityClass() == null) {
            return null;
        }
        Intent intent = new Intent(context, feature.getActivityClass());
        feature.modifyIntent(intent, context);
        return intent;
    }
}
