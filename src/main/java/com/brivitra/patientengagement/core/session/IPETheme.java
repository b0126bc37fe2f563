/*
 * Maps each BrandedColor key to a colour int for a given Android Context. ActionButton reads the
 * button, link and negative text keys and uses fixed colours when there is no theme.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;

/**
 * The branded colours of an organization.
 */
public interface IPETheme {
    enum BrandedColor {
        BACKGROUND_COLOR,
        BAR_BUTTON_COLOR,
        BAR_TINT_COLOR,
        HEADER_TEXT_COLOR,
        INFORMATIONAL_BACKGROUND_COLOR,
        LINK_COLOR,
        NEGATIVE_BACKGROUND_COLOR,
        NEGATIVE_TEXT_COLOR,
        NEUTRAL_BUTTON_COLOR,
        NEUTRAL_BUTTON_TEXT_COLOR,
        POSITIVE_BACKGROUND_COLOR,
        POSITIVE_BUTTON_COLOR,
        POSITIVE_BUTTON_TEXT_COLOR,
        POSITIVE_TEXT_COLOR,
        TAB_BAR_SELECTED_ITEM_COLOR,
        TINT_COLOR,
        WARNING_BACKGROUND_COLOR
    }

    int getBrandedColor(Context context, BrandedColor color);
}
