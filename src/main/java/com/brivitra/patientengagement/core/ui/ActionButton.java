/*
 * A button whose look is set in code: each setStyle call picks fill, outline and text colours for
 * a ButtonStyle and installs a fresh rounded GradientDrawable. Colours come from the current
 * organization's theme when there is one, and from fixed fallbacks otherwise. The two THEMELESS
 * styles and DISABLED never consult the theme. A new button starts as PRIMARY.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A rounded button in one of the app's styles, coloured from the organization's theme.
 */
public class ActionButton extends AppCompatButton {
    /**
     * Inside this class the simple name means this int, not ButtonStyle.THEMELESS_BLUE; the case
     * label of the same name in setStyle is the enum constant.
     */
    private static final int THEMELESS_BLUE = 0xFF1565C0;

    public enum ButtonStyle {
        /** Filled with the positive button colour. */
        PRIMARY,
        /** Filled with the neutral button colour. */
        NEUTRAL_PRIMARY,
        /** Text only, in the link colour. */
        TERTIARY,
        /** Outlined in the negative colour. */
        NEGATIVE_SECONDARY,
        /** Grey, for a button that cannot be used. */
        DISABLED,
        /** Filled blue, whatever the theme. */
        THEMELESS_BLUE,
        /** Outlined blue, whatever the theme. */
        NEUTRAL_THEMELESS_BLUE
    }

    public ActionButton(Context context) {
        this(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turns off the upper-casing that a button may otherwise apply to its text.
        setAllCaps(false);
        setStyle(ButtonStyle.PRIMARY);
    }

    public void setStyle(ButtonStyle style) {
        // Read on each call and never stored; a null theme makes every color() call return its
        // fallback.
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        Context context = getContext();
        int fill;
        int outline;
        int text;
        // A null style throws NullPointerException here. The filled styles set the outline equal
        // to the fill, so the stroke does not show as a separate border.
        switch (style) {
            case NEUTRAL_PRIMARY:
                fill = color(theme, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR, Color.LTGRAY);
                text = color(theme, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR, Color.BLACK);
                outline = fill;
                break;
            case TERTIARY:
                fill = Color.TRANSPARENT;
                text = color(theme, IPETheme.BrandedColor.LINK_COLOR, THEMELESS_BLUE);
                outline = Color.TRANSPARENT;
                break;
            case NEGATIVE_SECONDARY:
                fill = Color.TRANSPARENT;
                text = color(theme, IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR, Color.RED);
                outline = text;
                break;
            case DISABLED:
                fill = ContextCompat.getColor(context, R.color.wp_DisabledButtonColor);
                text = Color.WHITE;
                outline = fill;
                break;
            case THEMELESS_BLUE:
                fill = THEMELESS_BLUE;
                text = Color.WHITE;
                outline = fill;
                break;
            case NEUTRAL_THEMELESS_BLUE:
                fill = Color.WHITE;
                text = THEMELESS_BLUE;
                outline = THEMELESS_BLUE;
                break;
            case PRIMARY:
            // Any style without its own case falls through to PRIMARY.
            default:
                fill = color(theme, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR, THEMELESS_BLUE);
                text = color(theme, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR, Color.WHITE);
                outline = fill;
                break;
        }
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(getResources().getDimension(R.dimen.wp_general_button_corner_radius));
        background.setColor(fill);
        // One density-independent pixel, converted so the border has the same apparent width at
        // every screen density.
        background.setStroke((int) UiUtil.convertDPtoPX(context, 1), outline);
        setBackground(background);
        setTextColor(text);
    }

    /**
     * When there is a theme, its value is returned and the fallback is ignored.
     */
    private int color(IPETheme theme, IPETheme.BrandedColor brandedColor, int fallback) {
        return theme == null ? fallback : theme.getBrandedColor(getContext(), brandedColor);
    }
}
