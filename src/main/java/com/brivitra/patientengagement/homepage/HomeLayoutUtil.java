package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowInsets;

/**
 * The home page's measures: the window's top inset (status bar), and the distances of the header
 * and quick links from it.
 */
public class HomeLayoutUtil {
    /**
     * Kept statically until the next insets or metrics arrive. Before the first call they read 0
     * and false, so the header gets only its padding.
     */
    private static int topInset;
    private static boolean landscape;

    private HomeLayoutUtil() {
    }

    static void applyInsets(WindowInsets insets) {
        topInset = insets.getSystemWindowInsetTop();
    }

    static void applyDisplayMetrics(DisplayMetrics metrics) {
        // A square screen counts as portrait.
        landscape = metrics.widthPixels > metrics.heightPixels;
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static int getHeaderTopPadding(Context context) {
        return topInset + context.getResources().getDimensionPixelSize(R.dimen.wp_general_padding);
    }

    static int getHeaderDistanceOffset(Context context) {
        return getHeaderTopPadding(context);
    }

    static int getQuickLinksMargin(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    /** Where the quick links sit below the top of the screen. */
    static int getQuickLinksBuffer(Context context) {
        // For example, a 24px inset, 16px padding and density 2 give 24 + 16 + 112 = 152px.
        return getHeaderTopPadding(context) + dp(context, 56);
    }

    /** In landscape the menu covers the header; otherwise it opens below it. */
    static boolean isMenuBelowHeader() {
        return !landscape;
    }
}
