package com.brivitra.patientengagement.homepage.menu.webservice.items;

/**
 * An entry of a home page menu: the link it launches.
 */
public class MenuItem {
    private String LaunchUri;

    public String getLaunchUri() {
        return LaunchUri;
    }
}
