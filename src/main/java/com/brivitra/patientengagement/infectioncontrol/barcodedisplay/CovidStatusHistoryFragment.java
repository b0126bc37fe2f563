/*
 * Shows a patient's history of COVID test results and past screening submissions, built from a
 * PatientContext and an InfectionControlStatus that newInstance packs into the arguments bundle.
 * onCreate reads those arguments back and onCreateView inflates the layout. onViewCreated then
 * finds the views, records whether the patient holds the LABS security point, applies the
 * organization theme, and fills each list or hides its section when there is nothing to show. Each
 * row gets a click listener that opens a deep link through the deep-link component API, and the
 * full-list link is made clickable only when the LABS point is present.
 */
package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.PreviousScreeningSubmission;
import com.brivitra.patientengagement.infectioncontrol.model.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.model.TestingStatus;
import com.brivitra.patientengagement.infectioncontrol.views.PastScreeningStatusView;
import com.brivitra.patientengagement.infectioncontrol.views.TestResultStatusView;

import java.util.HashMap;
import java.util.List;

public class CovidStatusHistoryFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use the same constants.
     */
    public static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.CovidStatusHistoryFragment.KEY_PATIENT_CONTEXT";
    public static final String KEY_COVID_STATUS = ".infectioncontrol.CovidStatusHistoryFragment.KEY_COVID_STATUS";

    private PatientContext patientContext;
    private InfectionControlStatus covidStatus;

    private LinearLayout resultsContainer;
    private TextView resultsHeader;
    private LinearLayout resultsList;
    private TextView fullListLink;
    private LinearLayout screeningsContainer;
    private TextView screeningsHeader;
    private LinearLayout screeningsList;

    /**
     * Set in onViewCreated before applyTheme and addTestResults run. Both read it to decide
     * whether the view-all phrase is appended and whether the link responds to taps.
     */
    private boolean canViewAllResults;

    /**
     * Stores both values in the arguments bundle so the framework can restore them when it
     * recreates the fragment. The context is stored as a Parcelable and the status as a
     * Serializable, matching the getters used in onCreate.
     */
    public static CovidStatusHistoryFragment newInstance(PatientContext patientContext, InfectionControlStatus covidStatus) {
        CovidStatusHistoryFragment fragment = new CovidStatusHistoryFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putSerializable(KEY_COVID_STATUS, covidStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields are read only when the patient context key is present. Otherwise they stay
        // null, and onViewCreated dereferences both, so the fragment is expected to come from
        // newInstance.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            covidStatus = (InfectionControlStatus)getArguments().getSerializable(KEY_COVID_STATUS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.covid_status_history_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resultsContainer = view.findViewById(R.id.wp_covid_status_hx_results);
        resultsHeader = view.findViewById(R.id.wp_covid_status_hx_results_header);
        resultsList = view.findViewById(R.id.wp_covid_status_hx_results_list);
        fullListLink = view.findViewById(R.id.wp_covid_status_hx_results_full_list_link);
        screeningsContainer = view.findViewById(R.id.wp_covid_status_hx_screenings);
        screeningsHeader = view.findViewById(R.id.wp_covid_status_hx_screenings_header);
        screeningsList = view.findViewById(R.id.wp_covid_status_hx_screenings_list);
        TextView screeningsNotice = view.findViewById(R.id.wp_covid_status_hx_screenings_notice);

        // Must run before applyTheme and addTestResults, because both branch on this flag.
        canViewAllResults = patientContext.getPatient().hasSecurityPoint("LABS");

        applyTheme();

        // A status with no resulted tests removes the whole results section, including its header,
        // list and full-list link, instead of showing an empty list.
        if (covidStatus.hasResultedTests()) {
            addTestResults(covidStatus.getSupportingTestResults());
        } else {
            resultsContainer.setVisibility(View.GONE);
        }

        // A null list and an empty list are handled the same way: the screenings section is set to
        // GONE.
        if (covidStatus.getPreviousScreeningSubmissions() != null && !covidStatus.getPreviousScreeningSubmissions().isEmpty()) {
            addScreenings(covidStatus.getPreviousScreeningSubmissions());
        } else {
            screeningsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Takes its colors from the current organization's theme. When there is no theme, nothing is
     * recoloured and fullListLink keeps the layout's own text, because the notice text is only
     * built inside the theme branch.
     */
    private void applyTheme() {
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        if (theme != null) {
            if (getView() != null) {
                getView().setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            }

            int headerColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            resultsHeader.setTextColor(headerColor);

            // The text is the notice alone, or, for patients with LABS, the notice, a space, and a
            // view-all phrase. Only that view-all phrase is tinted with the header color.
            SpannableStringBuilder fullListText = new SpannableStringBuilder();
            fullListText.append(getString(R.string.wp_infection_control_covid_hx_results_notice));
            if (canViewAllResults) {
                fullListText.append(" ");
                SpannableString linkText = new SpannableString(getString(R.string.wp_infection_control_covid_hx_results_view_all));
                // The span covers the whole view-all string and is given 0 as its flags.
                linkText.setSpan(new ForegroundColorSpan(headerColor), 0, linkText.length(), 0);
                fullListText.append(linkText);
            }
            fullListLink.setText(fullListText);

            screeningsHeader.setTextColor(headerColor);
        }
    }

    /**
     * Adds one TestResultStatusView for each result whose status is Detected or NotDetected and
     * skips every other status, so the list can stay empty even when hasResultedTests was true.
     * The deep-link API is looked up once and captured by every listener, and each listener checks
     * it for null when tapped.
     */
    private void addTestResults(List<SupportingTestResult> testResults) {
        if (testResults.isEmpty()) {
            return;
        }

        final IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

        for (final SupportingTestResult testResult : testResults) {
            if (testResult.getStatus() == TestingStatus.Detected || testResult.getStatus() == TestingStatus.NotDetected) {
                TestResultStatusView testResultStatusView = new TestResultStatusView(getContext());
                testResultStatusView.showTestResult(testResult);
                // Declared final so the click lambda captures the same organization that is shown
                // on the row.
                final PEOrganizationInfo org =
                        // Fall back to the status's organization when the result has none
                        testResult.getOrganizationInfo() != null ? testResult.getOrganizationInfo()
                                                       : covidStatus.getOrganizationInfo();
                testResultStatusView.setOrg(org);

                testResultStatusView.setOnClickListener(v -> openTestResultDetail(deepLinkComponentAPI, testResult, org, v));

                resultsList.addView(testResultStatusView);
            }
        }

        // Patients without LABS still see the notice but get no click listener, which matches
        // applyTheme leaving out the link phrase for them.
        if (canViewAllResults) {
            fullListLink.setOnClickListener(view -> openTestResults(deepLinkComponentAPI, view));
        }
    }

    /**
     * Only submissions in one of the five Screened states get a row. Any other status matches no
     * case, since the switch has no default, and is ignored.
     */
    private void addScreenings(List<PreviousScreeningSubmission> previousSubmissions) {
        if (previousSubmissions.isEmpty()) {
            return;
        }

        final IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);

        for (final PreviousScreeningSubmission previousSubmission : previousSubmissions) {
            switch (previousSubmission.getScreeningStatus()) {
                case ScreenedLowRisk:
                case ScreenedMediumRisk:
                case ScreenedHighRisk:
                case ScreenedPositiveTest:
                case ScreenedNoScore:
                    PastScreeningStatusView pastScreeningStatusView = new PastScreeningStatusView(getContext());
                    pastScreeningStatusView.showScreeningStatus(previousSubmission);
                    pastScreeningStatusView.setOnClickListener(v -> openScreening(deepLinkComponentAPI, previousSubmission, v));

                    screeningsList.addView(pastScreeningStatusView);
                    break;
            }
        }
    }

    /**
     * The link opens only when the API exists and the submission has a non-blank screening link;
     * otherwise the tap does nothing. Unlike openTestResultDetail, it always passes null as the
     * organization id.
     */
    private void openScreening(IDeepLinkComponentAPI deepLinkComponentAPI, PreviousScreeningSubmission previousScreeningSubmission, View view) {
        if (deepLinkComponentAPI != null && !StringUtils.isNullOrWhiteSpace(previousScreeningSubmission.getScreeningEpicHttp())) {
            deepLinkComponentAPI.launchActivity(getContext(), patientContext.getPatient(), previousScreeningSubmission.getScreeningEpicHttp(), null);
        }
    }

    /**
     * Builds a "testresults/detail" deep link from two query parameters: orderid set to the result
     * id, and isOrderIdEncrypted set to "0". For example, a result id of "123" gives orderid=123
     * and isOrderIdEncrypted=0 to the URL builder.
     */
    private void openTestResultDetail(IDeepLinkComponentAPI deepLinkComponentAPI, SupportingTestResult testResult, PEOrganizationInfo org,
                                      View view) {
        if (deepLinkComponentAPI != null) {
            HashMap<String,String> queryParams = new HashMap<>();
            queryParams.put("orderid", testResult.getResultId());
            queryParams.put("isOrderIdEncrypted", "0");
            String link = deepLinkComponentAPI.constructEpicHttpDeepLinkUrl("testresults/detail", queryParams);
            // The organization id is forwarded only for an external organization; for any other
            // organization null is passed.
            String newOrgId = org.isExternal() ? org.getOrganizationID() : null;
            deepLinkComponentAPI.launchActivity(getContext(), patientContext.getPatient(), link, newOrgId);
        }
    }

    /**
     * Opens the full "clinical/testresults" list with no query parameters and a null organization
     * id.
     */
    private void openTestResults(IDeepLinkComponentAPI deepLinkComponentAPI, View view) {
        if (deepLinkComponentAPI != null) {
            String link = deepLinkComponentAPI.constructEpicHttpDeepLinkUrl("clinical/testresults", null);
            deepLinkComponentAPI.launchActivity(getContext(), patientContext.getPatient(), link, null);
        }
    }
}
