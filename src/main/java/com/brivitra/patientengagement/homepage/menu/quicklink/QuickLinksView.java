/*
 * Shows the quick link buttons of the selected person from a MenusLiveModel and places the view
 * between expandedTop (offset 0) and headerDistance (offset 1). Tapping the handle runs a 250 ms
 * animation that only reports offsets, start and end to the QuickLinkListener; the view itself
 * moves only when setSlideOffset is called. The links are rebuilt when the person or the menus
 * change.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

import java.util.Map;

/**
 * The quick links of the person shown, under the header; the handle slides them down over the
 * feed and back.
 */
public class QuickLinksView extends LinearLayout {
    private final LinearLayout links;
    private QuickLinkListener listener;
    private MenusLiveModel menus;
    private UserContext userContext;
    private IPEPerson person;
    private int expandedTop;
    private int headerDistance;
    /**
     * From 0, expanded, to 1, at headerDistance; it also sets which way the next slide goes.
     */
    private float offset;
    /**
     * Clicks on the links do nothing while this is false.
     */
    private boolean active;

    public QuickLinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.wp_hmp_quicklinks, this);
        links = findViewById(R.id.wp_hmp_quicklinks_links);
        findViewById(R.id.wp_hmp_quicklinks_handle).setOnClickListener(v -> slide());
    }

    public void setQuickLinksListener(QuickLinkListener listener) {
        this.listener = listener;
    }

    /** Where the links sit expanded (below the header) and collapsed (half the screen down). */
    public void setLayoutMetrics(int expandedTop, int headerDistance, int buffer) {
        // The feed offset is the expanded top plus the buffer: with 200 and 24 the feed's first
        // card sits at 224.
        this.expandedTop = expandedTop;
        this.headerDistance = headerDistance;
        if (listener != null) {
            listener.setFeedExpandedOffset(expandedTop + buffer);
        }
        // Applies the current offset again with the new metrics.
        setSlideOffset(offset);
    }

    public void setSlideOffset(float offset) {
        this.offset = offset;
        // Interpolates between the two tops: expandedTop 200, headerDistance 800 and offset 0.5
        // give 200 + 600 × 0.5 = 500.
        setTranslationY(expandedTop + (headerDistance - expandedTop) * offset);
    }

    public void setSelectedPerson(IPEPerson person) {
        this.person = person;
        showLinks();
    }

    public void setActive(boolean active) {
        this.active = active;
        // Disabling the container alone does not stop the buttons' clicks; their handler checks
        // the active field.
        links.setEnabled(active);
    }

    public void bindMenus(Context context, UserContext userContext, MenusLiveModel menus) {
        this.userContext = userContext;
        this.menus = menus;
        showLinks();
    }

    private void showLinks() {
        // Cleared first, so the list stays empty whenever the person, the menus or the user
        // context is missing.
        links.removeAllViews();
        if (menus == null || person == null || userContext == null) {
            return;
        }
        // The first call can register the reload receiver and start a load; the value is null
        // until a load has succeeded.
        Map<String, MenuItem[]> quickLinks = menus.getQuickLinkMenus(getContext(), userContext).getValue();
        // Quick links are keyed by the person's identifier; a person without an entry gets no
        // buttons.
        MenuItem[] items = quickLinks == null ? null : quickLinks.get(person.getIdentifier());
        if (items == null) {
            return;
        }
        for (MenuItem item : items) {
            Button button = new Button(getContext());
            button.setText(item.getName());
            button.setOnClickListener(v -> {
                // Active and person are read at click time.
                if (active && listener != null) {
                    listener.onFeatureClicked(getContext(), person, item);
                }
            });
            links.addView(button);
        }
    }

    /** Slides the links over the feed, or back up. */
    private void slide() {
        // The listener can refuse the slide, for example while it is busy.
        if (listener == null || !listener.prepareForSlide()) {
            return;
        }
        // Below 1 expands to 1, and exactly 1 collapses to 0. The animation does not write offset,
        // so the direction is right only if setSlideOffset was called with the animated values.
        final boolean expanding = offset < 1;
        listener.onSlideStarted();
        ValueAnimator animator = ValueAnimator.ofFloat(offset, expanding ? 1 : 0);
        animator.setDuration(250);
        animator.addUpdateListener(animation -> listener.onSlideOffsetChanged((float) animation.getAnimatedValue()));
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // onSlideFinished always comes before the expanded or collapsed call.
                listener.onSlideFinished();
                if (expanding) {
                    listener.onQuickLinksExpanded();
                } else {
                    listener.onQuickLinksCollapsed();
                }
            }
        });
        animator.start();
    }
}
