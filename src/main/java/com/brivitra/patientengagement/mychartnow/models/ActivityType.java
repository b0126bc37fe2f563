package com.brivitra.patientengagement.mychartnow.models;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.testresults.TestResultsComponentAPI;
import com.google.gson.annotations.SerializedName;

/**
 * The kinds of Now activities, by the descriptor the server and the other components name them
 * with: how each shows (widget, header button or list row), the security point it needs and the
 * deep link that opens it.
 */
public enum ActivityType {
    /**
     * Gson reads and writes the descriptor string, not the constant name. It must equal the
     * descriptor argument so JSON parsing and enumFromActivity agree.
     */
    @SerializedName("WB_ONBOARDINGVIDEO")
    OnboardingVideo("WB_ONBOARDINGVIDEO", R.string.wp_mychartnow_activity_onboarding_video, null, false, true, null),
    @SerializedName("WB_CARETEAM")
    CareTeam("WB_CARETEAM", R.string.wp_mychartnow_activity_care_team, "CARETEAM", true, false, "careteam"),
    @SerializedName("WB_RESULTS")
    TestResults("WB_RESULTS", R.string.wp_mychartnow_activity_test_results, "LABS", false, false, "clinical/testresults"),
    @SerializedName("WB_QUESTIONNAIRES")
    Questionnaires("WB_QUESTIONNAIRES", R.string.wp_mychartnow_activity_questionnaires, "GENERALQUESTIONNAIRE", false, false, "questionnaires");

    private final String descriptor;
    private final int defaultTitle;
    /**
     * Null means no security point is needed, as for the onboarding video.
     */
    private final String securityPoint;
    private final boolean widget;
    private final boolean buttonPlus;
    private final String deepLinkPath;

    /**
     * Order: descriptor, default title, security point, widget, header button, deep link path.
     * Only CareTeam is a widget, and only OnboardingVideo is a header button.
     */
    ActivityType(String descriptor, @StringRes int defaultTitle, String securityPoint, boolean widget, boolean buttonPlus, String deepLinkPath) {
        this.descriptor = descriptor;
        this.defaultTitle = defaultTitle;
        this.securityPoint = securityPoint;
        this.widget = widget;
        this.buttonPlus = buttonPlus;
        this.deepLinkPath = deepLinkPath;
    }

    /** The type with this descriptor (any case), or null. */
    public static ActivityType enumFromActivity(String activity) {
        // A null descriptor matches nothing and gives null, since equalsIgnoreCase(null) is false.
        for (ActivityType type : values()) {
            if (type.descriptor.equalsIgnoreCase(activity)) {
                return type;
            }
        }
        return null;
    }

    /** The descriptor the home feed lists the activity under, or null. */
    public static String getFeatureActivityDescriptor(ActivityType type) {
        return type == null ? null : type.descriptor;
    }

    public boolean hasSecurityForEncounter(BedsideContext context) {
        // A type without a security point is always allowed. Otherwise a missing context or
        // patient denies it.
        return securityPoint == null || (context != null && context.getPatient() != null && context.getPatient().hasSecurityPoint(securityPoint));
    }

    /** Shown as its own card above the list. */
    public boolean isWidget() {
        return widget;
    }

    /** Shown as a button in the header. */
    public boolean isButtonPlus() {
        return buttonPlus;
    }

    /**
     * Package-private; NowActivity uses it as the fallback title.
     */
    @StringRes
    int getDefaultTitle() {
        return defaultTitle;
    }

    /** The deep link path that opens the activity, or null when it opens as a fragment. */
    public String getDeepLinkPath() {
        return deepLinkPath;
    }

    /**
     * The fragment that opens the activity in place, or null when it opens through its deep link.
     * Care team and test results open their encounter screens, which offer the Now switcher under
     * these descriptors.
     * @param url the video to play; null plays the Now onboarding video
     */
    public Fragment getLaunchFragment(PatientContext patientContext, BedsideContext context, String title, String url) {
        // Each component's API may be absent from the provider. With no API or no context,
        // CareTeam and TestResults fall through and return null, so the caller opens the deep link
        // instead.
        ComponentAPIProvider provider = ComponentAPIProvider.getComponentAPIProvider();
        CareTeamComponentAPI careTeam = provider.get(ComponentAPIKey.CareTeam, CareTeamComponentAPI.class);
        if (this == CareTeam && context != null && careTeam != null) {
            return careTeam.getEncounterProvidersFragment(context, title);
        }
        TestResultsComponentAPI testResults = provider.get(ComponentAPIKey.TestResults, TestResultsComponentAPI.class);
        if (this == TestResults && context != null && testResults != null) {
            return testResults.getEncounterTestResultsFragment(context, title);
        }
        // Questionnaires has no fragment here and opens through its deep link.
        if (this != OnboardingVideo) {
            return null;
        }
        // A blank url is replaced by the Now component's onboarding URL. Without that API the
        // video fragment gets null.
        if (StringUtils.isNullOrWhiteSpace(url)) {
            IMyChartNowComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            url = api == null ? null : api.getMyChartNowOnboardingURL();
        }
        return EmbeddedVideoFragment.getInstance(url);
    }
}
