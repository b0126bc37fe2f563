package com.brivitra.patientengagement.homepage.menu.webservice;

import android.content.Context;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import java.util.Map;

/**
 * Loads the home page menus of the user's persons from the portal (the static menus, by
 * person's account id), and says whether that worked.
 */
public abstract class MenusLiveModel {

    /** The portal's answer: the menu groups by account id. */
    static class MenusResponse {
        Map<String, MenuGroup[]> Menus;
    }

    public abstract void onMenuLoadSucceeded();

    public abstract void onMenuLoadFailed();

    public void getMenus(Context context, UserContext userContext) {
        WebService.forContext(userContext, "_2019", "HomePage/GetMenus", MenusResponse.class)
                .setCompleteListener(response -> {
                    if (response == null || response.Menus == null) {
                        onMenuLoadFailed();
                    } else {
                        HomePageComponentAPI.getStaticMenus().clear();
                        HomePageComponentAPI.getStaticMenus().putAll(response.Menus);
                        onMenuLoadSucceeded();
                    }
                })
                .setErrorListener(error -> onMenuLoadFailed())
                .run();
    }
}
