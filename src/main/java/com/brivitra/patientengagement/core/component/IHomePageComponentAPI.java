/*
 * Gives components the home page fragment for a user context, with a HomepageOverlayType and an
 * optional preset person, after an access check returns a ComponentAccessResult. Components can
 * also tell the home page, through a Context, to reload its menu or that its feed is invalid.
 * Overlay types turn into int ids and back through getId and fromId.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The home page component.
 */
public interface IHomePageComponentAPI extends IComponentAPI {
    /** What the home page shows over itself when it opens. */
    enum HomepageOverlayType {
        /**
         * fromId maps only the ids 0 to 3 back to these constants; NONE is also what any other id
         * gives.
         */
        NONE(0),
        ONBOARDING_SCREEN(1),
        PROXY_SPLASH_SCREEN(2),
        USE_DEFAULT_LOGIC(3);

        private final int _id;

        HomepageOverlayType(int id) {
            _id = id;
        }

        public int getId() {
            return _id;
        }

        /** The type with the id, or NONE. */
        public static HomepageOverlayType fromId(int id) {
            // Scans every constant in order, so fromId(2) gives PROXY_SPLASH_SCREEN, while
            // fromId(4) or fromId(-1) matches none and gives NONE, never null or an exception.
            for (HomepageOverlayType type : values()) {
                if (type._id == id) {
                    return type;
                }
            }
            return NONE;
        }
    }

    ComponentAccessResult hasAccessForHomePage(UserContext userContext);

    Fragment getHomePageFragment(UserContext userContext, HomepageOverlayType overlayType, IPEPerson presetPerson);

    void notifyReloadMenu(Context context);

    void notifyFeedInvalidated(Context context);
}
