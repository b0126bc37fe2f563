package com.brivitra.patientengagement.homepage.menu.webservice.items;

import com.brivitra.patientengagement.homepage.menuscreen.MenuFeature;
import com.google.gson.annotations.SerializedName;

/**
 * An entry of a home page menu: its name and the link it launches.
 */
public class MenuItem implements MenuFeature {
    @SerializedName("Name")
    private String name;
    @SerializedName("LaunchUri")
    private String launchUri;

    /**
     * May be null; the menu search then shows this entry only while the search text is empty.
     */
    public String getName() {
        return name;
    }

    @Override
    public String getLaunchUri() {
        return launchUri;
    }
}
