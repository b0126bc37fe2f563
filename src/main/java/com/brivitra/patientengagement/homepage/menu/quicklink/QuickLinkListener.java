package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.menuscreen.MenuFeature;

/**
 * Hears the quick links: a link chosen, and their sliding over the feed.
 */
public interface QuickLinkListener {
    /**
     * Also called by the header's menu button, with the header's person, which may be null.
     */
    void onFeatureClicked(Context context, IPEPerson person, MenuFeature feature);

    /** Whether the quick links may slide now. */
    boolean prepareForSlide();

    void onSlideStarted();

    /**
     * The offset runs from 0 to 1. QuickLinksView does not move itself, so the listener must pass
     * it back to setSlideOffset.
     */
    void onSlideOffsetChanged(float offset);

    void onSlideFinished();

    void onQuickLinksCollapsed();

    void onQuickLinksExpanded();

    /**
     * QuickLinksView calls this with expandedTop plus the buffer.
     */
    void setFeedExpandedOffset(float offset);

    /** The content the quick links slide over. */
    View getContentView();
}
