/*
 * Entry points of the home page component: an access check, creation of the home page fragment,
 * and two local broadcasts that ask listeners to reload the menu or treat the feed as stale. A
 * static map, shared across the process, holds menus.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.itemfeed.feedmodel.FeedLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * The home page component's API, as the library registers it at start-up: the home page, and
 * word that its feed is out of date.
 */
public class HomePageComponentAPI implements IHomePageComponentAPI {
    /**
     * One map for the whole process, which getStaticMenus returns directly, so every caller reads
     * and writes the same entries.
     */
    private static final Map<String, MenuGroup[]> staticMenus = new HashMap<>();

    /** The menus of the user's persons loaded at login, by account id. */
    public static Map<String, MenuGroup[]> getStaticMenus() {
        return staticMenus;
    }

    @Override
    public ComponentAccessResult hasAccessForHomePage(UserContext userContext) {
        // A missing context or user means the user is not signed in; this is checked first so that
        // getOrganization is reached only when there is a user.
        if (userContext == null || userContext.getUser() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // A signed-in user whose organization lacks the home page feature gets
        // MISSING_SERVER_UPDATE instead of access.
        return userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE) ? ComponentAccessResult.ACCESS_ALLOWED
                : ComponentAccessResult.MISSING_SERVER_UPDATE;
    }

    @Override
    public Fragment getHomePageFragment(UserContext userContext, HomepageOverlayType overlayType, IPEPerson presetPerson) {
        return HomePageFragment.newInstance(userContext, overlayType, presetPerson);
    }

    @Override
    public void notifyReloadMenu(Context context) {
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MenusLiveModel.ACTION_RELOAD));
    }

    @Override
    public void notifyFeedInvalidated(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FeedLiveModel.ACTION_FEED_INVALIDATED));
    }
}
