package com.brivitra.patientengagement.education.titles;

import android.view.View;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.education.R;

/**
 * A title the patient finished: as an unfinished one, with a check in the theme's colour.
 */
class CompleteTitleViewHolder extends IncompleteTitleViewHolder {
    CompleteTitleViewHolder(View view, IPETheme theme) {
        super(view);
        // Without a theme, the check keeps the colour its layout gives it.
        if (theme != null) {
            ((ImageView) view.findViewById(R.id.wp_education_title_complete)).setColorFilter(
                    theme.getBrandedColor(view.getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
        }
    }
}
