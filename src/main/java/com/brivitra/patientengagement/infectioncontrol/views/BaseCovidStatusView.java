package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;

/**
 * A row of the COVID history: an icon, a status and its date, and an icon for data from another
 * organization.
 */
public class BaseCovidStatusView extends LinearLayout {
    private final ImageView icon;
    private final TextView statusText;
    private final TextView dateText;
    private final ImageView externalDataIcon;

    public BaseCovidStatusView(Context context) {
        super(context);
        inflate(context, R.layout.covid_status_history_row, this);
        icon = findViewById(R.id.wp_covid_status_history_row_icon);
        statusText = findViewById(R.id.wp_covid_status_history_row_status);
        dateText = findViewById(R.id.wp_covid_status_history_row_date);
        externalDataIcon = findViewById(R.id.wp_covid_status_history_row_external_icon);
    }

    /**
     * @param customStatusColor colours the status and its icon; null keeps the default colours
     */
    protected void setStatus(String status, String date, int iconRes, Integer customStatusColor) {
        // Status and date are shown as given; any formatting is up to the caller.
        statusText.setText(status);
        dateText.setText(date);
        icon.setImageResource(iconRes);
        // A null colour sets nothing, so the text colour and the icon filter stay as they were:
        // the layout's defaults for a new row.
        if (customStatusColor != null) {
            statusText.setTextColor(customStatusColor);
            icon.setColorFilter(customStatusColor);
        }
    }

    /**
     * Shows the external data icon, which opens the organization's info, for an external
     * organization only.
     */
    public void setOrg(PEOrganizationInfo organization) {
        // A null or non-external organization only hides the icon. While hidden it cannot be
        // tapped.
        if (organization == null || !organization.isExternal()) {
            externalDataIcon.setVisibility(View.GONE);
        } else {
            externalDataIcon.setVisibility(View.VISIBLE);
            // The tap shows the info of the organization captured here, the one from the latest
            // external call.
            externalDataIcon.setOnClickListener(view -> InfectionControlHelper.showInfectionControlInfo(getContext(), organization));
        }
    }
}
