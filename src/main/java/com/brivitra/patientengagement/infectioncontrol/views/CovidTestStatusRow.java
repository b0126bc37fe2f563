package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.SupportingTestResult;
import com.brivitra.patientengagement.infectioncontrol.model.TestingStatus;

/**
 * Test result row; the icon is always the test result drawable, only its color varies by status.
 */
public class CovidTestStatusRow extends CovidStatusDetailRow {
    private final int testResultIcon = R.drawable.status_test_result;

    public CovidTestStatusRow(Context context) {
        super(context);
    }

    /**
     * @param testStatus the current test status
     * @return the string based on the test status passed in
     */
    public static String getTestStatusText(Context context, TestingStatus testStatus) {
        int testStatusStringResId;
        switch (testStatus) {
            case Pending:
                testStatusStringResId = R.string.wp_infection_control_covid_test_status_pending;
                break;
            case NotDetected:
                testStatusStringResId = R.string.wp_infection_control_covid_test_status_not_detected;
                break;
            case Detected:
                testStatusStringResId = R.string.wp_infection_control_covid_test_status_detected;
                break;
            default:
                testStatusStringResId = R.string.wp_infection_control_covid_test_status_unknown;
                break;
        }

        return context.getString(testStatusStringResId);
    }

    /**
     * @param testStatus the current test status
     * @param supportingTestResult supporting test result for the test results
     * @return the test summary text which is the status and number of days since the request was made
     */
    public static String getTestStatusSummary(Context context, TestingStatus testStatus, SupportingTestResult supportingTestResult) {
        int numberOfDaysAgoInt = 0;
        if (supportingTestResult != null) {
            // Negative day counts, e.g. a future result date, are clamped to 0; no result also
            // gives 0 days ago.
            numberOfDaysAgoInt = DateUtil.getDaysSinceDate(supportingTestResult.getResultDate());
        }
        if (numberOfDaysAgoInt < 0) {
            numberOfDaysAgoInt = 0;
        }
        // Two lines: status text, a newline, then the plural "days ago" text, e.g. "Not
        // detected\n3 days ago".
        String statusSummary = getTestStatusText(context, testStatus) + "\n" + context.getResources().getQuantityString(R.plurals.wp_infection_control_covid_test_status_daysago, numberOfDaysAgoInt, numberOfDaysAgoInt);
        return statusSummary;
    }

    /**
     * Sets the test result to show based on the status and supporting test result
     * @param testStatus current test status
     * @param supportingTestResult supporting test result for the test status
     * @param orgName organization the test result originated from
     */
    private void setTestResult(TestingStatus testStatus, SupportingTestResult supportingTestResult, String orgName, boolean showDivider) {
        Integer iconColor = null;
        String statusSummary;
        String primaryTxt;
        String subtext;
        // Provider and date stay empty strings when there is no result, so the subtext formats
        // still receive arguments.
        String provider = "";
        String testResultDate = "";
        boolean hasResult = supportingTestResult != null;

        Context context = getContext();
        if (hasResult) {
            provider = supportingTestResult.getOrderingProviderName();
            testResultDate = DateUtil.getDateString(supportingTestResult.getResultDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        }

        // Only NotDetected and Detected show the days-ago line; Pending and unknown show the
        // status text alone.
        switch (testStatus) {
            case NotDetected:
                statusSummary = getTestStatusSummary(context, testStatus, supportingTestResult);
                primaryTxt = statusSummary;
                subtext = getContext().getString(R.string.wp_infection_control_covid_test_status_not_detected_subtext, orgName, testResultDate);
                // Color is set explicitly in every branch, so setRow always recolors the text and
                // icon.
                iconColor = Color.BLACK;
                break;
            case Detected:
                statusSummary = getTestStatusSummary(context, testStatus, supportingTestResult);
                primaryTxt = statusSummary;
                subtext = getContext().getString(R.string.wp_infection_control_covid_test_status_detected_subtext, orgName, testResultDate);
                iconColor = InfectionControlHelper.ALERT_COLOR;
                break;
            case Pending:
                statusSummary = getTestStatusText(context, testStatus);
                primaryTxt = statusSummary;
                subtext = getContext().getString(R.string.wp_infection_control_covid_test_status_pending_subtext, provider, orgName, testResultDate);
                iconColor = Color.BLACK;
                break;
            default:
                statusSummary = getTestStatusText(context, testStatus);
                primaryTxt = statusSummary;
                subtext = getContext().getString(R.string.wp_infection_control_covid_test_status_unknown_subtext);
                iconColor = Color.BLACK;
                break;
        }

        super.setStatusDetailsAndDivider(primaryTxt, subtext, testResultIcon, iconColor, showDivider);
    }

    /**
     * Sets the test result from the given status
     * @param status the status to get the screening result from
     * @param showDivider whether to show the bottom divider or not
     * @param theme the theme to style this view with
     */
    public void bindTestResult(InfectionControlStatus status, boolean showDivider, IPETheme theme) {
        super.setTheme(theme);
        // Only the first supporting result is used; with an empty list the row falls back to
        // status-level data.
        SupportingTestResult testResult = (status.getSupportingTestResults().isEmpty()) ? null : status.getSupportingTestResults().get(0);
        // Prefers the result's own organization and otherwise uses the status organization; the
        // latter must be non-null since its name is read next.
        PEOrganizationInfo peOrganizationInfo = (testResult == null || testResult.getOrganizationInfo() == null) ? status.getOrganizationInfo() : testResult.getOrganizationInfo();
        setTestResult(status.getTestingStatus(), testResult, peOrganizationInfo.getOrganizationName(), showDivider);
        // Set after the text so the external icon reflects the same organization named in the
        // subtext.
        super.setOrg(peOrganizationInfo);
    }

}
