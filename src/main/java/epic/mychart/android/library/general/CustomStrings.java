package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEOrganization.OrganizationCustomString;

import epic.mychart.android.library.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts an organization sets for itself (loaded from its server after login), with the
 * library's own text where it sets none.
 */
public final class CustomStrings {
    /**
     * Texts keyed by organization ID, then by server key. Only forPath touches the map, and it
     * holds the class lock while doing so.
     */
    private static final Map<String, Map<String, String>> stringsByOrganization = new HashMap<>();
    private static String organizationId;

    /** A custom text: its key on the server and the library's default text (0 for none). */
    public enum StringType {
        NO_PATIENT_ACCESS("NoPatientAccess", R.string.wp_login_alert_no_patient_access),
        EVISIT_TITLE("EVisitTitle", R.string.wp_evisit_title),
        COVID_ACTIVITY_TITLE("CovidActivityTitle", 0),
        COVID_PAST_SCREENING_STATUS_HIGH_RISK("CovidPastScreeningStatusHighRisk", 0),
        COVID_PAST_SCREENING_STATUS_LOW_RISK("CovidPastScreeningStatusLowRisk", 0),
        COVID_PAST_SCREENING_STATUS_MEDIUM_RISK("CovidPastScreeningStatusMediumRisk", 0),
        COVID_SCREENING_STATUS_HIGH_RISK("CovidScreeningStatusHighRisk", 0),
        COVID_SCREENING_STATUS_LOW_RISK("CovidScreeningStatusLowRisk", 0),
        COVID_SCREENING_STATUS_MEDIUM_RISK("CovidScreeningStatusMediumRisk", 0),
        EMERGENCY_PHONE_NUMBER("EmergencyPhoneNumber", 0),
        SHARE_MY_RECORD("ShareMyRecord", 0),
        TEST_RESULTS("TestResults", 0),
        TEST_RESULTS_POST_TEXT("TestResultsPostText", 0),
        TEST_RESULTS_PRE_TEXT("TestResultsPreText", 0);

        private final String key;
        private final int defaultText;

        StringType(String key, int defaultText) {
            this.key = key;
            this.defaultText = defaultText;
        }

        public static StringType getStringType(OrganizationCustomString string) {
            // Matched by constant name, so an OrganizationCustomString without a constant of the
            // same name here throws IllegalArgumentException.
            return valueOf(string.name());
        }
    }

    private CustomStrings() {
    }

    /** Makes the organization's texts the current ones. */
    public static void load(String orgId) {
        // Only records the ID; the texts themselves are in the map that forPath fills.
        organizationId = orgId;
    }

    /** The organization whose texts are current; null before a login. */
    public static String getOrganizationId() {
        return organizationId;
    }

    /** The texts stored for the organization, to be filled from its server. */
    public static synchronized Map<String, String> forPath(String orgId) {
        // The first request for an ID creates and keeps an empty map, so callers fill the stored
        // map. A null ID is a valid HashMap key.
        Map<String, String> strings = stringsByOrganization.get(orgId);
        if (strings == null) {
            strings = new HashMap<>();
            stringsByOrganization.put(orgId, strings);
        }
        return strings;
    }

    /** The organization's text of the type, else the library's default; null when neither. */
    public static String getString(Context context, StringType type) {
        // Before load, organizationId is null and the lookup uses the null-keyed map.
        String text = forPath(organizationId).get(type.key);
        // A default of 0 means the library has no text, so the result stays null.
        if (text == null && type.defaultText != 0) {
            text = context.getString(type.defaultText);
        }
        return text;
    }

    /** The text with each %NAME% replaced by the option of that name. */
    public static String getFormattedString(Context context, StringType type, Map<String, String> options) {
        String text = getString(context, type);
        if (text != null && options != null) {
            for (Map.Entry<String, String> option : options.entrySet()) {
                // With option PHONE=555, "Call %PHONE%" becomes "Call 555". Options apply in map
                // order, so a value holding another %NAME% may be replaced again. A null value
                // throws NullPointerException.
                text = text.replace("%" + option.getKey() + "%", option.getValue());
            }
        }
        return text;
    }
}
