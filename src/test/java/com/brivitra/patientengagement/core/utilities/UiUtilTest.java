/*
 * Checks that UiUtil.formatStrings puts its arguments into a string resource and applies each
 * argument's styles to that argument's text only, and that colorifyDrawable sets a colour filter
 * on a drawable.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import com.brivitra.patientengagement.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class UiUtilTest {

    @Test
    public void formattedStringCarriesItsSpansOnTheSubstitutedTextOnly() {
        Context context = RuntimeEnvironment.getApplication();
        StyleSpan bold = new StyleSpan(Typeface.BOLD);

        // The outer array index matches the argument index: row 0 holds the styles for the first
        // substituted string, here just bold.
        CharSequence text = UiUtil.formatStrings(context, new String[]{"test results"},
                R.string.wp_core_community_refresh_banner_out_of_date, new CharacterStyle[][]{{bold}});

        assertEquals("Some test results from other organizations may be out of date. Tap to refresh.", text.toString());
        Spanned spanned = (Spanned) text;
        // "test results" starts after "Some " at offset 5 and is 12 characters long, so the span
        // runs from 5 to an exclusive end of 17.
        assertEquals(5, spanned.getSpanStart(bold));
        assertEquals(17, spanned.getSpanEnd(bold));

        ColorDrawable icon = new ColorDrawable(0xFF000000);
        UiUtil.colorifyDrawable(icon, 0xFF00529B);
        assertNotNull(icon.getColorFilter());
    }
}
