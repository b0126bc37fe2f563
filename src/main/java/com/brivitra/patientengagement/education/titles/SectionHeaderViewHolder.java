/*
 * Header row of the titles list, whose text is a string resource set for each section.
 */
package com.brivitra.patientengagement.education.titles;

import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * The "in progress" or "complete" header of a hospital stay's titles.
 */
class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView title;

    /**
     * The TextView is the whole item view; without a theme it keeps the colour from its layout.
     */
    SectionHeaderViewHolder(TextView title, IPETheme theme) {
        super(title);
        this.title = title;
        if (theme != null) {
            title.setTextColor(theme.getBrandedColor(title.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    void setTitle(@StringRes int text) {
        title.setText(text);
    }
}
