/*
 * Binds one medication row: name, dose, a start padding that marks grouping, a divider and an
 * education link. bind always hides the link and bindEducationSource shows it, so for a medication
 * with education the second call must come after the first, or bind hides the link again.
 */
package com.brivitra.patientengagement.happeningsoon.events.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.education.launch.TitleLaunchFactory;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.events.contract.MedInfoRowView;
import com.brivitra.patientengagement.happeningsoon.events.contract.MedicationOptions;
import com.brivitra.patientengagement.happeningsoon.model.EventDetails;

/**
 * A medication of an event: name and dose, indented within a group, with a link to its
 * education when it has some.
 */
public class MedInfoViewHolder extends RecyclerView.ViewHolder implements MedInfoRowView {
    public MedInfoViewHolder(View view) {
        super(view);
    }

    @Override
    public void bind(EventDetails.MedicationEntry medication, EncounterContext encounterContext, Boolean isGroup, IPETheme theme,
                     MedicationOptions options, Boolean needsDivider) {
        ((TextView) itemView.findViewById(R.id.wp_happening_soon_med_name)).setText(medication.getName());
        ((TextView) itemView.findViewById(R.id.wp_happening_soon_med_dose)).setText(medication.getDose());
        // A grouped medication is indented by twice the general padding and a lone one by the
        // padding itself: with 16 px that gives 32 px versus 16 px. isGroup and needsDivider are
        // unboxed, so they must not be null.
        int indent = isGroup ? itemView.getResources().getDimensionPixelSize(R.dimen.wp_general_padding) * 2
                : itemView.getResources().getDimensionPixelSize(R.dimen.wp_general_padding);
        // The start padding is set outright, not added to, so rebinding a recycled row gives the
        // same indent each time; top, end and bottom keep their current values.
        itemView.setPaddingRelative(indent, itemView.getPaddingTop(), itemView.getPaddingEnd(), itemView.getPaddingBottom());
        itemView.findViewById(R.id.wp_happening_soon_med_divider).setVisibility(needsDivider ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.wp_happening_soon_med_education).setVisibility(View.GONE);
    }

    public void bindEducationSource(final EventDetails.MedicationEntry medication, final IComponentHost host, final EncounterContext encounterContext, Fragment fragment) {
        View link = itemView.findViewById(R.id.wp_happening_soon_med_education);
        // Without a host, the link stays hidden as bind left it, because there is nothing to open
        // the education with.
        if (host == null) {
            return;
        }
        link.setVisibility(View.VISIBLE);
        // The click opens the medication's education title as a drill-down, built by the education
        // launch factory and titled with the medication's name.
        link.setOnClickListener(v -> host.launchComponentFragment(
                TitleLaunchFactory.create(medication.getEducation(), encounterContext, medication.getName()), NavigationType.DRILLDOWN));
    }
}
