package com.brivitra.patientengagement.problemlist.viewholder;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.problemlist.R;

/**
 * The header over the principal problem or the other problems.
 */
public class SectionHeaderViewHolder extends ProblemViewHolder {
    public SectionHeaderViewHolder(View view, IPETheme theme, Context context) {
        super(view);
        // Without a theme, the title keeps the color set in the layout.
        if (theme != null) {
            view.<android.widget.TextView>findViewById(R.id.wp_problemlist_title).setTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    /** A header below other rows keeps its distance from them. */
    public void configureAsSecondaryHeader() {
        // Top padding becomes twice the general padding. The other sides keep what the layout set.
        itemView.setPadding(itemView.getPaddingLeft(), itemView.getResources().getDimensionPixelSize(R.dimen.wp_general_padding) * 2,
                itemView.getPaddingRight(), itemView.getPaddingBottom());
    }
}
