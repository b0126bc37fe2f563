package com.brivitra.patientengagement.problemlist;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.problemlist.fragment.ProblemListFragment;

/**
 * The problem list component's API, as the library registers it at start-up: the problems of a
 * hospital stay.
 */
public class ProblemListComponentAPI implements IComponentAPI {
    /**
     * The title reaches the host as the component title each time the fragment resumes.
     */
    public Fragment getProblemListFragment(EncounterContext encounterContext, String title) {
        return ProblemListFragment.newInstance(encounterContext, title);
    }
}
