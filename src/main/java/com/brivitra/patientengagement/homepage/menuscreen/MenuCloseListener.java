package com.brivitra.patientengagement.homepage.menuscreen;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * Hears the menu: a feature chosen in it, or that it should close.
 */
public interface MenuCloseListener {
    void onMenuCloseRequested();

    /**
     * The person passed is the one the menu was built for, not whoever is selected elsewhere.
     */
    void onFeatureClicked(Context context, IPEPerson person, MenuFeature feature);
}
