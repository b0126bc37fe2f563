/*
 * Picks the colours for the to-do list's headers from the current organization's branded theme.
 * getCurrentTheme fetches that theme, and each colour method takes it as a parameter. When the
 * theme is null, each method falls back to a fixed colour resource.
 */
package com.brivitra.patientengagement.todo.utilities;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.todo.R;

/**
 * The colours of the to-do list's headers and notes, from the organization's theme.
 */
public class TodoThemeHelper {
    private TodoThemeHelper() {
    }

    public static IPETheme getCurrentTheme() {
        return ContextProvider.getThemeForCurrentOrganization();
    }

    public static int getTextColor(Context context, IPETheme theme) {
        // The null check lets callers pass getCurrentTheme's result straight in, even when no
        // organization theme is set.
        return theme == null ? ContextCompat.getColor(context, R.color.wp_general_dark_text_color)
                : theme.getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR);
    }

    public static int getBackgroundColor(Context context, IPETheme theme) {
        return theme == null ? ContextCompat.getColor(context, R.color.wp_coloritembackground_light)
                : theme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR);
    }
}
