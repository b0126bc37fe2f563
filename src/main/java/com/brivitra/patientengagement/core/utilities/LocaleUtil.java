/*
 * Gives the app's display language, taken from the component registered under
 * ComponentAPIKey.MyChartRef when there is one. Also tells whether the current layout runs right
 * to left.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

import java.util.Locale;

public class LocaleUtil {

    private LocaleUtil() {
    }

    /** The language the library shows, or the device's when the library is not set up. */
    public static Locale getLanguageLocale() {
        IMyChartRefComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // A missing component and a component that returns no locale both fall back to the device
        // default.
        Locale locale = api == null ? null : api.getLanguageLocale();
        return locale == null ? Locale.getDefault() : locale;
    }

    public static boolean isRightToLeft(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
