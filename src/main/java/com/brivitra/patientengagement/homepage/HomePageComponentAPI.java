package com.brivitra.patientengagement.homepage;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * The home page component's API, as the library registers it at start-up. Its home page screen
 * is not there yet: the fragment is null.
 */
public class HomePageComponentAPI implements IHomePageComponentAPI {
    private static final Map<String, MenuGroup[]> staticMenus = new HashMap<>();

    /** The menus of the user's persons loaded at login, by account id. */
    public static Map<String, MenuGroup[]> getStaticMenus() {
        return staticMenus;
    }

    @Override
    public ComponentAccessResult hasAccessForHomePage(UserContext userContext) {
        if (userContext == null || userContext.getUser() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE) ? ComponentAccessResult.ACCESS_ALLOWED
                : ComponentAccessResult.MISSING_SERVER_UPDATE;
    }

    @Override
    public Fragment getHomePageFragment(UserContext userContext, HomepageOverlayType overlayType, IPEPerson presetPerson) {
        return null;
    }

    @Override
    public void notifyReloadMenu(Context context) {
    }

    @Override
    public void notifyFeedInvalidated(Context context) {
    }
}
