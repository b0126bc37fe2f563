package com.brivitra.patientengagement.homepage.menuscreen;

/**
 * Something the home page offers to open (a menu entry, a quick link, a feed action): the link it
 * launches.
 */
public interface MenuFeature {
    /**
     * The link to open when the feature is chosen.
     */
    String getLaunchUri();
}
