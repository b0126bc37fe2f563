/*
 * Lists the three health summary tabs in their left-to-right order. Each constant supplies its
 * label, icon, page fragment, feature check, and the value used for it in a "tab" query parameter.
 * getFromQueryParameter maps that value back to a constant, and getOrderedValues gives the
 * declaration order, reversed for right-to-left layouts.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AppSession;

/** enum for health summary tab types */
public enum HealthSummaryType {
    /**
     * Declaration order sets the left-to-right tab order and the order in which
     * getFromQueryParameter tests values.
     */
    Allergies {
        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_allergiestitle);
        }

        @Override
        int getIcon() {
            return R.drawable.wp_allergies_icon;
        }

        @Override
        HealthSummaryFragment makeFragment() {
            return new AllergiesFragment();
        }

        @Override
        boolean isEnabled() {
            // The enabled state is looked up in the session on each call rather than stored in the
            // constant.
            return AppSession.isFeatureEnabled("ALLERGIES");
        }

        @Override
        public String getURLQueryParameter() {
            return "allergies";
        }
    },

    Immunizations {
        private static final String IMMUNIZATIONS_MO_MODE = "immunizations";

        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_immunizationstitle);
        }

        @Override
        int getIcon() {
            return R.drawable.wp_immunizations_icon;
        }

        @Override
        Fragment makeFragment() {
            // The web-view page is used only when the server supports this feature and both the
            // user context and the patient context can be built; in every other case the native
            // ImmunizationsFragment is returned.
            if (AppSession.getWebServer().isFeatureAvailable(SupportedFeature.MO_IMMUNIZATIONS)) {

                UserContext userContext = ContextProvider.get().getContext(
                        AppSession.getWebServer(),
                        AppSession.getCurrentUser());

                // The patient context is built for the patient at the session's current patient
                // index.
                PatientContext patientContext = ContextProvider.get().getContext(
                        AppSession.getWebServer(),
                        AppSession.getCurrentUser(),
                        AppSession.getPatientForIndex(AppSession.getCurrentPatientIndex()));
                if (patientContext != null && userContext != null) {
                    MyChartWebArgs myChartWebArgs = new MyChartWebArgs(userContext, patientContext, IMMUNIZATIONS_MO_MODE, null);
                    return MyChartWebViewFragment.newInstance(myChartWebArgs, null, null, MyChartWebViewFragment.ButtonStyle.NONE);
                }
            }
            return new ImmunizationsFragment();
        }

        @Override
        boolean isEnabled() {
            return AppSession.isFeatureEnabled("IMMUNIZATIONS");
        }

        @Override
        public String getURLQueryParameter() {
            return "immunizations";
        }
    },

    HealthIssues {
        @Override
        String getText(Context context) {
            return context.getString(R.string.wp_healthsummary_healthissuestitle);
        }

        @Override
        int getIcon() {
            return R.drawable.wp_health_issues_icon;
        }

        @Override
        HealthSummaryFragment makeFragment() {
            return new HealthIssuesFragment();
        }

        @Override
        boolean isEnabled() {
            return AppSession.isFeatureEnabled("HEALTHISSUES");
        }

        @Override
        public String getURLQueryParameter() {
            return "healthissues";
        }
    };

    /** gets appropriate translated text for the tab */
    abstract String getText(Context context);

    /** gets the icon resource id for the tab */
    abstract int getIcon();

    /** makes fragment to support tab */
    abstract Fragment makeFragment();

    /** tests to determine if health summary element should be enabled */
    abstract boolean isEnabled();

    public abstract String getURLQueryParameter();

    public static HealthSummaryType getFromQueryParameter(String queryParameter) {
        // The comparison is exact and case-sensitive, so "Allergies" returns null, and a null
        // argument also returns null because equals on a non-null string is false for null.
        if (Allergies.getURLQueryParameter().equals(queryParameter)) {
            return Allergies;
        } else if (Immunizations.getURLQueryParameter().equals(queryParameter)) {
            return Immunizations;
        } else if (HealthIssues.getURLQueryParameter().equals(queryParameter)) {
            return HealthIssues;
        }
        return null;
    }

    /**
     * Returns a reversed list of values, if so parameter is true.
     * Used as a property to set the correct pagerAdapter and viewPager for right-to-left schema.
     */
    public static HealthSummaryType[] getOrderedValues(boolean reverse) {
        // values() returns a new array on each call, so reversing it in place leaves the enum's
        // own order untouched for other callers.
        HealthSummaryType[] healthSummaryItems = HealthSummaryType.values();

        //Reverse the array, if parameter is true.
        if (reverse) {
            // Swaps pairs from both ends toward the middle. With three items, only the first and
            // last swap, giving HealthIssues, Immunizations, Allergies.
            for (int j = 0; j < healthSummaryItems.length / 2; j++) {
                HealthSummaryType temp = healthSummaryItems[j];
                healthSummaryItems[j] = healthSummaryItems[healthSummaryItems.length - j - 1];
                healthSummaryItems[healthSummaryItems.length - j - 1] = temp;
            }
        }
        return healthSummaryItems;
    }
}
