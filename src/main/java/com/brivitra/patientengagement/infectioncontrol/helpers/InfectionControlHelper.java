package com.brivitra.patientengagement.infectioncontrol.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.model.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.model.VaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.views.BannerCardView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Static helpers that decide which COVID records the Infection Control view may show and that
 * manage the once-per-user prelogin COVID status prompt.
 */
public class InfectionControlHelper {
    public final static int ALERT_COLOR = Color.parseColor("#D80000");
    public final static int SUCCESS_COLOR = Color.parseColor("#0F784A");

    /**
     * Shows the data-source dialog for one organization. It does nothing when context is null, and
     * it does nothing when context is not a FragmentActivity, because then no fragment manager
     * exists to host the dialog.
     */
    public static void showInfectionControlInfo(Context context, PEOrganizationInfo organizationInfo) {
        if (context == null) {
            return;
        }

        // The dialog factory takes a list, so the single organization is wrapped in one; a null
        // organizationInfo is passed through as a one-element list holding null.
        List<PEOrganizationInfo> organizationInfoList = new ArrayList<>();
        organizationInfoList.add(organizationInfo);

        DialogFragment hyperspaceToGoDialog =
                H2GDataSourceFragment.newInstance(organizationInfoList,
                        context.getResources().getString(R.string.wp_infection_control_information_from), true, false);
        FragmentManager fManager = null;
        if(context instanceof FragmentActivity){
            fManager =((FragmentActivity)context).getSupportFragmentManager();
        }
        if (fManager != null) {
            hyperspaceToGoDialog.show(fManager, "h2g_pop_up");
        }
    }

    /**
     * Serializable so a set of these values can be put into a Bundle or Intent extras.
     */
    public enum CovidRecordType implements Serializable{
        VACCINE,
        TEST_RESULT
    }

    /**
     * Simple method that handles determining the visibility of the vaccine, test result, or general
     * COVID card visibility
     * @return Returns a HashSet that determines what cards should be visible on the Infection Control view.
     * Never returns null.
     */
    public static HashSet<CovidRecordType> getAvailableRecordTypes(InfectionControlStatus status, PatientContext context) {
        // A card type is added only when its own check passes, so an empty set means neither the
        // vaccine nor the test result card is shown.
        HashSet<CovidRecordType> recordTypes = new HashSet<>();
        if (canShowVaccineRecord(status, context)) {
            recordTypes.add(CovidRecordType.VACCINE);
        }
        if (isCovidTestResultVisible(status, context)) {
            recordTypes.add(CovidRecordType.TEST_RESULT);
        }
        return recordTypes;
    }

    /**
     * Checks whether either the vaccine record or the COVID test result is visible
     * @param status The current InfectionControlStatus model
     * @param context The current PatientContext
     * @return Returns true if at least one COVID record is visible.
     */
    public static boolean hasAnyCovidRecord(InfectionControlStatus status, PatientContext context) {
        // Uses the same two checks as getAvailableRecordTypes, so this is true exactly when that
        // set would be non-empty.
        return canShowVaccineRecord(status, context) || isCovidTestResultVisible(status, context);
    }

    /**
     * Check if lab details security point is available for current patient
     * When the organization supports COVID test results, the COVID test result security point is also required
     */
    public static boolean hasLabDetailsAccess(PatientContext patientContext){
        // A null context or a null patient denies access outright, before any security point is
        // read.
        if (patientContext != null && patientContext.getPatient() != null) {
            boolean hasCovidTestResultsSecurityPoint = true;
            // Without the COVID test results feature, the COVID test results security point is not required.
            if (patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_TEST_RESULTS)) {
                hasCovidTestResultsSecurityPoint = patientContext.getPatient().hasSecurityPoint("COVIDTESTRESULTS");
            }
            return hasCovidTestResultsSecurityPoint
                    && patientContext.getPatient().hasSecurityPoint("LABDETAILS");
        }else{
            return false;
        }
    }

    /**
     * Checks if test result and user has security point
     */
    public static boolean isCovidTestResultVisible(InfectionControlStatus status, PatientContext patientContext) {
        // status must not be null, because it is read before the patient context is checked.
        return status.isTestResultHealthCardAvailable() && hasLabDetailsAccess(patientContext);
    }

    /**
     * check if vaccine record can be show
     */
    public static boolean canShowVaccineRecord(InfectionControlStatus status, PatientContext patientContext) {
        // The null checks guard only the context; status is dereferenced without a check, so it
        // must not be null here.
        if (patientContext != null && patientContext.getPatient() != null){
            return status.isVaccinationHealthCardAvailable()
                    && patientContext.getPatient().hasSecurityPoint("IMMUNIZATIONS");
        }
        return false;
    }

    /**
     * Gets the organization info for the primary org. The vaccine org is the primary org if there is a vaccine, regardless if it is visible or not.
     * @return Returns the orgInfo model or null if there is no administered vaccines
     */
    public static PEOrganizationInfo getPrimaryOrganization(InfectionControlStatus status) {
        List<AdministeredVaccine> administeredVaccines = status.getAdministeredVaccines();
        // An empty vaccine list gives null even when vaccine status organization info exists. A
        // non-empty list returns that info whether or not the vaccine card is visible.
        return administeredVaccines.isEmpty() ? null : status.getVaccineStatusOrganizationInfo();
    }

    /**
     * Determines whether the covid status should be obtained during the prelogin process.
     *
     * @param patientContext The current patient context
     * @param covidStatus The InfectionControlStatus model
     * @return Returns true if the prelogin covid status should be obtained and it has not been acted upon yet.
     */
    public static boolean needsPreloginCovidStatus(PatientContext patientContext, InfectionControlStatus covidStatus) {
        // Proxy access never gets the prelogin prompt, and markPreloginCovidStatusActed skips
        // proxies the same way, so no flag is ever stored for them.
        if (patientContext.isPatientProxy()) {
            return false;
        }

        IAuthenticationComponentAPI authComp = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication,
                IAuthenticationComponentAPI.class);
        IMyChartRefComponentAPI myChartRefComponentAPI =
                ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IPEOrganization org= patientContext.getOrganization();
        IPEUser user = patientContext.getUser();

        // Any missing component, organization or user, or the feature being off, quietly opts out
        // of the prompt rather than failing.
        if (authComp == null || myChartRefComponentAPI == null || org == null || user == null
                || !org.isFeatureAvailable(SupportedFeature.PRELOGIN_COVID_STATUS)) {
            return false;
        } else if (myChartRefComponentAPI.isSecondaryLoginEnabledForOtherUser()) {
            // Not needed while a secondary login for another user is enabled.
            return false;
        } else if (!covidStatus.isShowVaccineGreenLight() ||
                covidStatus.getVaccineStatus() != VaccineStatus.Completed) {
            return false;
        }

        // Check if the user has already acted upon the prelogin covid prompt, and if so return false.
        String actedUponKey = getPreloginActedUponKey(user.getIdentifier(), org.getIdentifier());
        String actedUponValue = myChartRefComponentAPI.getDeviceStoredString(actedUponKey, false);
        // Any stored value that is not whitespace counts as acted upon;
        // markPreloginCovidStatusActed writes "1".
        if (!StringUtils.isNullOrWhiteSpace(actedUponValue)) {
            return false;
        }

        // Returns true if we don't have the restricted access token cached locally.
        return !authComp.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, null);
    }

    /**
     * Records on the device that this user has acted on the prelogin prompt, so that
     * needsPreloginCovidStatus returns false from then on for the same organization and user.
     */
    public static void markPreloginCovidStatusActed(PatientContext patientContext) {
        if (patientContext.isPatientProxy()) {
            return;
        }

        IMyChartRefComponentAPI myChartRefComponentAPI =
                ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IPEOrganization org= patientContext.getOrganization();
        IPEUser user = patientContext.getUser();
        if (myChartRefComponentAPI == null || org == null || user == null) {
            return;
        }

        String actedUponKey = getPreloginActedUponKey(user.getIdentifier(), org.getIdentifier());
        String actedUponValue = "1"; // The value does not matter here, just having it store a value will set the preference.
        myChartRefComponentAPI.setDeviceStoredString(actedUponKey,
                actedUponValue, false);
    }

    /**
     * The key must match between the read and the write paths. For example, organization "A" and
     * user "u1" give "CovidPreloginOnboardingActedUponKey#A#u1".
     */
    private static String getPreloginActedUponKey(String userId, String orgId) {
        return "CovidPreloginOnboardingActedUponKey#" + orgId + "#" + userId;
    }

    /**
     * Only the first supporting test result is used. It returns null when there are no test
     * results, and falls back to the status-level organization when that result has no
     * organization of its own.
     */
    public static PEOrganizationInfo getRecordOrganization(InfectionControlStatus status) {
        SupportingTestResult supportingTestResult = status.getSupportingTestResults().isEmpty() ? null : status.getSupportingTestResults().get(0);
        return supportingTestResult == null ? null : supportingTestResult.getOrganizationInfo() != null ? supportingTestResult.getOrganizationInfo() : status.getOrganizationInfo();
    }

    /**
     * The banner keeps its default colors when theme is null. Whatever the theme, the text color
     * is set to black together with the branded warning background.
     */
    public static void setupWarningBanner(Context context, BannerCardView warningBannerCardView, String warningTitle, String warningText, IPETheme theme) {
        Drawable warningIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.warning_banner_icon, null);
        warningBannerCardView.setTitleAndSubtext(warningTitle, warningText, warningIcon);
        warningBannerCardView.setupIconAx(context.getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));

        if (theme != null) {
            warningBannerCardView.setBannerColors(theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR),
                    context.getResources().getColor(R.color.wp_Black));
        }
        // The banner is made visible only after its content and colors are set.
        warningBannerCardView.setVisibility(View.VISIBLE);
    }
}
