package com.brivitra.patientengagement.testresults;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.testresults.fragments.TestResultsFragment;

/**
 * The test results component's API, as the library registers it at start-up: the patient's test
 * results, and those of a hospital stay.
 */
public class TestResultsComponentAPI implements IComponentAPI {
    /**
     * The patient's results from every stay. The title is passed on to the fragment.
     */
    public Fragment getTestResultsFragment(PatientContext patientContext, String title) {
        return TestResultsFragment.newPatientInstance(patientContext, title);
    }

    /**
     * Only the results of the stay that the encounter context names. The title is passed on.
     */
    public Fragment getEncounterTestResultsFragment(EncounterContext encounterContext, String title) {
        return TestResultsFragment.newEncounterInstance(encounterContext, title);
    }
}
