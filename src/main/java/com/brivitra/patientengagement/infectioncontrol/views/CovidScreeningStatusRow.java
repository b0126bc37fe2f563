/*
 * Fills an inherited status detail row with a person's screening result. bindScreeningResult
 * applies the theme and then picks the text, icon and tint from the screening status. Scored cases
 * are set here directly. The no-score case is passed to setScreeningStatus, which picks among the
 * non-scored outcomes and then makes its own call to setStatusDetails. Each path ends in exactly
 * one setStatusDetails call. That call stores the texts and icon and, when the subtext is not
 * blank, makes the row expandable.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.NonScoredScreeningStatus;

public class CovidScreeningStatusRow extends CovidStatusDetailRow {
    /**
     * Used only by the not-screened branch of bindScreeningResult. Every screened outcome shows
     * checkedIcon instead.
     */
    private int defaultIcon = R.drawable.clipboard;
    private int checkedIcon =  R.drawable.clipboard_with_check;


    public CovidScreeningStatusRow(Context context) {
        super(context);
    }

    /**
     * Formats the screened time string to display the time ago
     * @param numHours time in hours ago
     * @return String formatted amount of hours ago
     */
    private String formatScreenedTime(int numHours) {
        Resources res = getResources();
        // Zero hours gets its own string rather than a plural form. For any other value, numHours
        // is both the plural quantity and the format argument, so 3 picks the matching plural form
        // and fills in 3.
        if (numHours == 0) {
            return res.getString(R.string.wp_infection_control_covid_screening_status_screened_zero_hours_ago);
        } else {
            return res.getQuantityString(R.plurals.wp_infection_control_covid_screening_status_screened_hours_ago, numHours, numHours);
        }
    }

    /**
     * Sets values for the screening status row for non scored answers
     * @param screeningStatus the screening status to bind values for
     * @param hoursAgo the amount of hours ago screeening took place
     * @param phoneNumber the emergency number to call in case of an emergency
     */
    private void setScreeningStatus(NonScoredScreeningStatus screeningStatus, int hoursAgo, String phoneNumber) {
        // iconColor stays null unless the result is an error. A null color makes the parent leave
        // both the primary text and the icon untinted. The icon is always the checked clipboard on
        // this path.
        Integer iconColor = null, iconImage = checkedIcon;
        String primaryTxt, subTxt;
        // Override the emergency number if the organization has set a custom one
        String orgEmergencyNumber = ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.EMERGENCY_PHONE_NUMBER);
        if (!StringUtils.isNullOrWhiteSpace(orgEmergencyNumber)) {
            phoneNumber = orgEmergencyNumber;
        }

        switch (screeningStatus) {
            case ScreenedError:
                primaryTxt = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_no_score);
                subTxt = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_no_score_subtext);
                // Only the error outcome is tinted with the alert color. Reported symptoms or
                // exposure keep the default color.
                iconColor = InfectionControlHelper.ALERT_COLOR;
                break;
            case ScreenedNoSymptomsOrExposure:
                primaryTxt = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_nothing_reported);
                subTxt = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_nothing_reported_subtext);
                break;
            case ScreenedSymptoms:
                primaryTxt = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_reported);
                subTxt = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_reported_subtext, phoneNumber);
                break;
            case ScreenedExposure:
                primaryTxt = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_exposure_reported);
                subTxt = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_exposure_reported_subtext, phoneNumber);
                break;
            case ScreenedSymptomsAndExposure:
                primaryTxt = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_and_exposure_reported);
                subTxt = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_and_exposure_reported_subtext, phoneNumber);
                break;
            // Covers any other non-scored value. The subtext is formatted with the links header
            // text rather than the phone number.
            default:
                primaryTxt = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_no_risk_questions);
                subTxt = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_no_risk_questions_subtext, getResources().getString(R.string.wp_infection_control_covid_links_header));
                break;
        }

        // The time suffix is added once after the switch, so every non-scored outcome gets it. For
        // example, a result 2 hours old is joined with a single space to the matching hours-ago
        // plural text.
        super.setStatusDetails(TextUtils.join( " ", new String[]{primaryTxt, formatScreenedTime(hoursAgo)}), subTxt, iconImage, iconColor);
    }

    /**
     * Sets the screening result from the given status
     * @param status the status to get the screening result from
     * @param theme the theme to style this view with
     */
    public void bindScreeningResult(InfectionControlStatus status, IPETheme theme) {
        // The theme is applied before any text is set. setTheme ignores a null theme and keeps any
        // theme set earlier.
        super.setTheme(theme);
        Integer iconColor = null, iconImage = checkedIcon;
        String primaryTxt, subTxt;
        switch (status.getScreeningStatus()) {
            // The low, medium and high risk cases take their headline from organization custom
            // strings. Their subtext comes from the status description. Each case appends the
            // hours-ago text itself.
            case ScreenedLowRisk:
                primaryTxt = ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_LOW_RISK);
                primaryTxt = TextUtils.join( " ", new String[]{primaryTxt, formatScreenedTime(status.getScreeningAnswerHoursAgo())});
                subTxt = status.getScreeningStatusDescription();
                break;
            case ScreenedMediumRisk:
                primaryTxt = ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_MEDIUM_RISK);
                primaryTxt = TextUtils.join( " ", new String[]{primaryTxt, formatScreenedTime(status.getScreeningAnswerHoursAgo())});
                subTxt = status.getScreeningStatusDescription();
                // Medium risk, high risk and a positive test are tinted with the alert color. Low
                // risk keeps the default color.
                iconColor = InfectionControlHelper.ALERT_COLOR;
                break;
            case ScreenedHighRisk:
                primaryTxt = ContextProvider.get().getContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_HIGH_RISK);
                primaryTxt = TextUtils.join( " ", new String[]{primaryTxt, formatScreenedTime(status.getScreeningAnswerHoursAgo())});
                subTxt = status.getScreeningStatusDescription();
                iconColor = InfectionControlHelper.ALERT_COLOR;
                break;
            case ScreenedPositiveTest:
                primaryTxt = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_positive_test);
                primaryTxt = TextUtils.join( " ", new String[]{primaryTxt, formatScreenedTime(status.getScreeningAnswerHoursAgo())});
                subTxt = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_positive_test_subtext);
                iconColor = InfectionControlHelper.ALERT_COLOR;
                break;
            // Returns early because setScreeningStatus already made its own setStatusDetails call.
            // Falling through to the call below would overwrite that result with unassigned
            // values.
            case ScreenedNoScore:
                setScreeningStatus(status.getNonScoredScreeningStatus(), status.getScreeningAnswerHoursAgo(), status.getEmergencyPhoneNumber());
                return;
            // Any unscreened or unknown status shows the not-screened text with no time suffix,
            // the plain clipboard icon and no tint.
            default:
                primaryTxt = getContext().getString(R.string.wp_infection_control_covid_screening_status_not_screened);
                subTxt = getContext().getString(R.string.wp_infection_control_covid_screening_status_not_screened_subtext);
                iconImage = defaultIcon;
                break;
        }

        // The parent sets the primary text in bold. It enables expansion only when the subtext is
        // not blank, and it never turns expansion off again.
        super.setStatusDetails(primaryTxt, subTxt, iconImage, iconColor);

    }
}
