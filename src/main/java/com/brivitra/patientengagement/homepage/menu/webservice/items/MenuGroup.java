package com.brivitra.patientengagement.homepage.menu.webservice.items;

/**
 * A group of home page menu entries.
 */
public class MenuGroup {
    private MenuItem[] MenuItems;

    public MenuItem[] getMenuItems() {
        return MenuItems == null ? new MenuItem[0] : MenuItems;
    }
}
