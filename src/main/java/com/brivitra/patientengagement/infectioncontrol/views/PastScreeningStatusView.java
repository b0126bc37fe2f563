/*
 * Turns a past COVID screening submission into a row on the base status view. A status string and
 * an optional alert color are chosen from the screening status. The answer date is formatted, and
 * both are passed to setStatus with a fixed clipboard icon. Submissions that were not screened
 * hide the view instead. Risk-level wording comes from the current organization's custom strings,
 * and every other case uses app string resources.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.model.PreviousScreeningSubmission;

/**
 * Displays a patient's past COVID screening history
 */
public class PastScreeningStatusView extends BaseCovidStatusView {
    public PastScreeningStatusView(Context context) {
        super(context);
    }


    /**
     * Sets the view to show the specified COVID screening answer date and status
     */
    public void showScreeningStatus(PreviousScreeningSubmission submission) {
        // Every displayed screening status uses this icon. Only the text and color vary.
        final int icon = R.drawable.clipboard_with_check;
        String statusString = null;
        // Stays null unless a case below marks the row with the alert color. Low-risk submissions
        // and most non-scored ones keep it null.
        Integer customStatusColor = null;

        switch (submission.getScreeningStatus()) {
            case NotScreened:
                // Returns before setStatus, so the text and date are not updated for a
                // not-screened submission.
                setVisibility(View.GONE);
                return;

            case ScreenedLowRisk:
                // The risk strings are looked up on the organization of the current session
                // context. Their wording can therefore differ by organization. The medium and high
                // cases below also add the alert color.
                statusString = ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_LOW_RISK);
                break;

            case ScreenedMediumRisk:
                statusString = ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_MEDIUM_RISK);
                customStatusColor = InfectionControlHelper.ALERT_COLOR;
                break;

            case ScreenedHighRisk:
                statusString = ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_HIGH_RISK);
                customStatusColor = InfectionControlHelper.ALERT_COLOR;
                break;

            case ScreenedPositiveTest:
                // A positive test uses a fixed app string rather than an organization custom
                // string.
                statusString = getResources().getString(R.string.wp_infection_control_covid_hx_screening_positive_test);
                customStatusColor = InfectionControlHelper.ALERT_COLOR;
                break;

            case ScreenedNoScore:
                // A submission without a score is refined by its non-scored status. Of these, only
                // ScreenedError gets the alert color.
                switch (submission.getNonScoredScreeningStatus()) {
                    case ScreenedSymptoms:
                        statusString = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_symptoms_reported);
                        break;

                    case ScreenedExposure:
                        statusString = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_exposure_reported);
                        break;

                    case ScreenedSymptomsAndExposure:
                        statusString = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_symptoms_and_exposure_reported);
                        break;

                    case ScreenedNoRiskQuestions:
                        statusString = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_no_risk_questions);
                        break;

                    case ScreenedNoSymptomsOrExposure:
                        statusString = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_nothing_reported);
                        break;

                    case ScreenedError:
                        statusString = getResources().getString(R.string.wp_infection_control_covid_hx_screening_no_score);
                        customStatusColor = InfectionControlHelper.ALERT_COLOR;
                        break;
                }
        }

        // Dates use the medium month-date-year style for every displayed status.
        final String date = DateUtil.getDateString(submission.getAnswerDate(),
                DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);

        // customStatusColor may be null here, which is the case where no alert color was chosen.
        super.setStatus(statusString, date, icon, customStatusColor);
    }
}
