/*
 * Binds a group's header: its text names how the group's medications go together, in the theme's
 * header color when a theme is given.
 */
package com.brivitra.patientengagement.happeningsoon.events.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.model.EventDetails;

/**
 * The header over a group of linked medications: how they go together.
 */
public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    public SectionHeaderViewHolder(View view) {
        super(view);
    }

    public void bind(EventDetails.LinkedMedicationGroup group, IPETheme theme) {
        TextView text = (TextView) itemView;
        // A missing group or grouping type leaves the header blank instead of failing.
        text.setText(group == null || group.getGroupingType() == null ? "" : group.getGroupingType().getName(itemView.getContext()));
        if (theme != null) {
            text.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }
}
