package com.brivitra.patientengagement.mychartnow.fragments;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The classic Now screen: header, widgets and activity list inside the host's own frame.
 */
public class ClassicFragmentFactory {
    private ClassicFragmentFactory() {
    }

    /**
     * The same fragment the full-screen screen extends, here without the toolbar hiding or the
     * extra arguments.
     */
    public static Fragment newInstance(PatientContext patientContext) {
        return MyChartNowFragment.newInstance(patientContext);
    }
}
