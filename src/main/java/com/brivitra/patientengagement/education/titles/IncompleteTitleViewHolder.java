/*
 * Shows one education title as a row and opens it through the adapter's listener when tapped.
 */
package com.brivitra.patientengagement.education.titles;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.model.EducationTitle;

/**
 * A title the patient has yet to finish: its name and date; tapping it opens it.
 */
class IncompleteTitleViewHolder extends RecyclerView.ViewHolder {
    IncompleteTitleViewHolder(View view) {
        super(view);
    }

    /**
     * Runs on every bind, so the views are looked up again and the click listener is replaced, and
     * a recycled row opens its current title; the date uses the medium month style.
     */
    void bind(final EducationTitle title, final EducationTitlesAdapter.TitleClickListener listener) {
        ((TextView) itemView.findViewById(R.id.wp_education_title_name)).setText(title.getName());
        ((TextView) itemView.findViewById(R.id.wp_education_title_date)).setText(DateUtil.getDateString(title.getDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
        itemView.setOnClickListener(v -> listener.onTitleSelected(title));
    }
}
