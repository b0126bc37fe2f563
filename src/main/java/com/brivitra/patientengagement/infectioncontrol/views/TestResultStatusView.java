/*
 * Turns a supporting COVID test result into a row on the base status view, with a fixed
 * test-result icon and the result date. Unknown and Pending results hide the view instead, and
 * only Detected results get the alert color.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;
import com.brivitra.patientengagement.infectioncontrol.model.SupportingTestResult;

/**
 * Displays a patient's past COVID test result
 */
public class TestResultStatusView extends BaseCovidStatusView {
    public TestResultStatusView(Context context) {
        super(context);
    }


    /**
     * Sets the view to show the specified COVID test result
     */
    public void showTestResult(SupportingTestResult result) {
        final int icon = R.drawable.status_test_result;
        String statusString = null;
        Integer customStatusColor = null;

        // Detected uses the alert color, while NotDetected leaves customStatusColor null.
        switch (result.getStatus()) {
            case Unknown:
            case Pending:
                // hide if pending or unknown
                setVisibility(View.GONE);
                return;

            case Detected:
                statusString = getResources().getString(R.string.wp_infection_control_covid_hx_test_detected);
                customStatusColor = InfectionControlHelper.ALERT_COLOR;
                break;

            case NotDetected:
                statusString = getResources().getString(R.string.wp_infection_control_covid_hx_test_not_detected);
                break;
        }

        // Uses the same medium month-date-year format as the screening history rows.
        final String date = DateUtil.getDateString(result.getResultDate(),
                DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);

        super.setStatus(statusString, date, icon, customStatusColor);
    }
}
