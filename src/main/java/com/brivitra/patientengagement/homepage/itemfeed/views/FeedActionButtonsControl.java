/*
 * Inflates a layout with a refresh button and passes its clicks to whoever calls
 * setOnRefreshListener. RefreshFeature is the feature FeedView reports for that click.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menuscreen.MenuFeature;

/**
 * The buttons at the end of the feed: refreshing it.
 */
public class FeedActionButtonsControl extends LinearLayout {
    /** Refreshing the feed. */
    public static class RefreshFeature implements MenuFeature {
        @Override
        public String getLaunchUri() {
            // Feature handlers tell a refresh apart from other features by this URI.
            return "epichttp://homepage/refresh";
        }
    }

    private final Button refresh;

    public FeedActionButtonsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.wp_hmp_feed_actions, this);
        // The layout must contain this button, and setOnRefreshListener must be called before a
        // tap does anything.
        refresh = findViewById(R.id.wp_hmp_feed_refresh);
    }

    public void setOnRefreshListener(OnClickListener listener) {
        refresh.setOnClickListener(listener);
    }
}
