package com.brivitra.patientengagement.education;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.education.titles.EducationTitlesFragment;

/**
 * The patient education component's API, as the library registers it at start-up: the patient's
 * education titles, or those of a hospital stay.
 */
public class EducationComponentAPI implements IComponentAPI {
    /**
     * title is the screen title that is passed on, not an education title.
     */
    public Fragment getEducationTitlesFragment(PatientContext patientContext, String title) {
        return EducationTitlesFragment.newInstance(patientContext, title);
    }

    /**
     * The encounter form limits the list to one hospital stay.
     */
    public Fragment getEducationTitlesFragment(EncounterContext encounterContext, String title) {
        return EducationTitlesFragment.newInstance(encounterContext, title);
    }
}
