package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.view.View;

/**
 * The veil over the home page behind the open menu, in a translucent colour.
 */
public class HeaderScrimView extends View {
    public HeaderScrimView(Context context) {
        super(context);
    }

    /** Veils the content in the colour; the content shows through its transparency. */
    public void blur(View content, float radius, int color) {
        // With an alpha below full, the content behind shows through the veil.
        setBackgroundColor(color);
    }

    public void release() {
        // Drops the colour that blur set and leaves the view transparent until blur runs again.
        setBackground(null);
    }
}
