/*
 * Inflates the banner layout into this LinearLayout and keeps references to its root, icon, title
 * and subtext views. Every constructor calls initViews, so the setters can be used right after
 * construction. Callers then fill text and icon through setSubtext or setTitleAndSubtext, tint the
 * card with setBannerColors, and resize text and icon with setBannerSize.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.R;

/**
 * BannerCardView is a reusable banner any components can add to their views
 */
public class BannerCardView extends LinearLayout {
    /**
     * Sizes that setBannerSize accepts: Small gives 13sp title, 11sp subtext and a 24dp icon, and
     * Normal gives 16sp, 13sp and 30dp.
     */
    public enum BannerSize {
        Small, Normal
    }

    public BannerCardView(Context context) {
        super(context);
        initViews();
    }

    public BannerCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BannerCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as the parent attaches the layout's children to this view, so root
        // is this banner and the lookups below search its new children.
        View root = inflater.inflate(R.layout.wp_banner_card, this);
        rootView = root.findViewById(R.id.wp_banner_root);
        iconView = root.findViewById(R.id.wp_banner_icon);
        titleView = root.findViewById(R.id.wp_banner_title);
        subtextView = root.findViewById(R.id.wp_banner_subtext);
    }

    public void hideTitle() {
        titleView.setVisibility(GONE);
    }

    /**
     * Only the title takes textColor, and the subtext keeps its color. The background is tinted
     * only when the root's background is a GradientDrawable; any other drawable is left unchanged.
     */
    public void setBannerColors(int backgroundColor, int textColor) {
        titleView.setTextColor(textColor);
        Drawable background = rootView.getBackground();
        if(background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setColor(backgroundColor);
        }
    }


    public void setSubtext(String text, Drawable icon){
        subtextView.setText(text);
        iconView.setImageDrawable(icon);
    }

    /**
     * Sets the title, then delegates to setSubtext for the subtext and icon.
     */
    public void setTitleAndSubtext(String title, String subtext, Drawable icon) {
        titleView.setText(title);
        setSubtext(subtext, icon);
    }

    public void setBannerSize(BannerSize bannerSize) {
        int titleTextSize;
        int subtextSize;
        int iconDimension;

        // Small is matched explicitly, and the default branch handles Normal.
        switch (bannerSize) {
            case Small:
                titleTextSize = 13;
                subtextSize = 11;
                iconDimension = 24;
                break;
            default:
                titleTextSize = 16;
                subtextSize = 13;
                iconDimension = 30;
                break;
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        subtextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtextSize);
        // The dp value is converted to pixels and rounded to a whole pixel before it is used as
        // the icon size.
        iconDimension = Math.round(UiUtil.convertDPtoPX(getContext(), iconDimension));
        // Changes the existing layout params of the inflated icon in place, so the icon is square
        // at the chosen size.
        iconView.getLayoutParams().height = iconDimension;
        iconView.getLayoutParams().width = iconDimension;
    }

    public void setupIconAx(String accessibilityText) {
        iconView.setContentDescription(accessibilityText);
    }

    private ImageView iconView;
    private TextView titleView;
    private TextView subtextView;
    private LinearLayout rootView;
}
