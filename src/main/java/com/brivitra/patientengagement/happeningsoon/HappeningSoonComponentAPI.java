package com.brivitra.patientengagement.happeningsoon;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.events.HappeningSoonFragment;

/**
 * The happening soon component's API, as the library registers it at start-up: what happens
 * around now in a hospital stay.
 */
public class HappeningSoonComponentAPI implements IComponentAPI {
    /**
     * The title is what the host shows for this list. The fragment sets it again each time it
     * resumes.
     */
    public Fragment getHappeningSoonFragment(EncounterContext encounterContext, String title) {
        return HappeningSoonFragment.newInstance(encounterContext, title);
    }
}
