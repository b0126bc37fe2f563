/*
 * Hands out the home page's menu features. Each call returns a new MenuFeature whose single method
 * yields a fixed string, one each for the menu, logout and switching organizations.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.homepage.menuscreen.MenuFeature;

/**
 * The home page's own features: opening the menu, logging out, switching organizations.
 */
public class HomePageManager {
    private HomePageManager() {
    }

    public static MenuFeature getMenuFeature(Context context) {
        return () -> "epichttp://homepage/menu";
    }

    public static MenuFeature getLogoutFeature(Context context) {
        return () -> "epichttp://logout";
    }

    public static MenuFeature getSwitchOrgFeature(Context context) {
        return () -> "epichttp://switchorganization";
    }
}
