package com.brivitra.patientengagement.homepage.menu.webservice.items;

import com.google.gson.annotations.SerializedName;

/**
 * A group of home page menu entries, under its name.
 */
public class MenuGroup {
    @SerializedName("Name")
    private String name;
    @SerializedName("MenuItems")
    private MenuItem[] menuItems;

    public String getName() {
        return name;
    }

    /**
     * Never null: a group sent without MenuItems gives an empty array, so callers can always loop
     * over it.
     */
    public MenuItem[] getMenuItems() {
        return menuItems == null ? new MenuItem[0] : menuItems;
    }
}
