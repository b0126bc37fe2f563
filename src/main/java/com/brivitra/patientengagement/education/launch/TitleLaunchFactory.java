/*
 * Builds the web view fragment that shows one education title, passing the title's ID as the
 * titleid parameter of the education mode.
 */
package com.brivitra.patientengagement.education.launch;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.education.model.EducationTitle;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens an education title: the portal's education page for it, in the web view.
 */
public class TitleLaunchFactory extends MyChartWebViewFragment {
    private static final String MODE = "education";

    public static TitleLaunchFactory create(EducationTitle title, PatientContext patientContext, String activityTitle) {
        List<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("titleid", title.getId()));
        MyChartWebArgs args = new MyChartWebArgs(patientContext, patientContext, MODE, parameters);
        TitleLaunchFactory fragment = new TitleLaunchFactory();
        // A throwaway fragment from newInstance supplies the arguments Bundle, which is moved onto
        // this subclass so that it gets the same set-up; the page shows no buttons.
        fragment.setArguments(MyChartWebViewFragment.newInstance(args, null, activityTitle, ButtonStyle.NONE).getArguments());
        return fragment;
    }
}
