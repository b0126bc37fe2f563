/*
 * One first-run page of the home page. Its title and description come from string resources, and
 * OnboardingPageFragment supplies the rest of the page.
 */
package com.brivitra.patientengagement.homepage.covidonboarding;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;

/**
 * The home page's first-run page about COVID-19 quick access.
 */
public class CovidOnboardingFragment extends OnboardingPageFragment {
    public static CovidOnboardingFragment newInstance(UserContext userContext, boolean canGoBack, boolean isLastPage) {
        CovidOnboardingFragment page = new CovidOnboardingFragment();
        // putArgs from the base class packs the user context and the back and last-page flags into
        // the arguments.
        page.setArguments(putArgs(userContext, canGoBack, isLastPage));
        return page;
    }

    @Override
    protected String getTitle() {
        // getString needs the fragment attached to a context; otherwise it throws.
        return getString(R.string.wp_homepage_onboarding_covid_title);
    }

    @Override
    protected String getDescription() {
        return getString(R.string.wp_homepage_onboarding_covid_description);
    }
}
