package com.brivitra.patientengagement.careteam;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.fragments.ProviderListFragment;
import com.brivitra.patientengagement.core.component.IComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The care team component's API, as the library registers it at start-up: the patient's care
 * team, and the treatment team of a hospital stay.
 */
public class CareTeamComponentAPI implements IComponentAPI {
    public Fragment getCareTeamFragment(PatientContext patientContext) {
        // This shows the patient's whole care team, with no title given.
        return ProviderListFragment.newInstance(patientContext, false, null);
    }

    public Fragment getEncounterProvidersFragment(EncounterContext encounterContext, String title) {
        // This shows the providers of one encounter, under the title the caller gives.
        return ProviderListFragment.newInstance(encounterContext, true, title);
    }
}
