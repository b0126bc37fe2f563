package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.infectioncontrol.R;

/**
 * A card the user selects or deselects by tapping it: an icon, a title, a subtext and a check box
 * that mirrors the selection.
 */
public class SelectableOptionCard extends LinearLayout {
    private final ImageView icon;
    private final TextView title;
    private final TextView subtext;
    private final CheckBox checkBox;

    public SelectableOptionCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.covid_selectable_option_card, this);
        icon = findViewById(R.id.wp_covid_selectable_option_icon);
        title = findViewById(R.id.wp_covid_selectable_option_title);
        subtext = findViewById(R.id.wp_covid_selectable_option_subtext);
        checkBox = findViewById(R.id.wp_covid_selectable_option_check);
    }

    public void setContent(String titleText, String subtextText, Drawable iconDrawable) {
        title.setText(titleText);
        subtext.setText(subtextText);
        icon.setImageDrawable(iconDrawable);
    }

    /**
     * The theme must not be null here, unlike BarcodeView.setTheme: it is read at once.
     */
    public void applyTheme(IPETheme theme) {
        title.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        icon.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }

    /** The only option: it stays as it is set and shows no check box. */
    public void disableSelection() {
        checkBox.setVisibility(View.GONE);
        // A click listener set after this call makes the card clickable again, because Android's
        // setOnClickListener turns clicking back on.
        setClickable(false);
    }

    public void toggleSelection() {
        // The view's selected state leads; the check box is set from it afterwards, so the two
        // always agree.
        setSelected(!isSelected());
        checkBox.setChecked(isSelected());
    }
}
