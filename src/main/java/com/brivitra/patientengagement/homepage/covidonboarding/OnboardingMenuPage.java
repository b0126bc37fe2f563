/*
 * A first-run page of the home page that introduces the menu. Only its title and description text
 * are set here; OnboardingPageFragment handles everything else.
 */
package com.brivitra.patientengagement.homepage.covidonboarding;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;

/**
 * The home page's first-run page about the menu.
 */
public class OnboardingMenuPage extends OnboardingPageFragment {
    public static OnboardingMenuPage newInstance(UserContext userContext, boolean canGoBack, boolean isLastPage) {
        OnboardingMenuPage page = new OnboardingMenuPage();
        // The base class's putArgs stores the user context, whether the user can go back, and
        // whether this is the last page.
        page.setArguments(putArgs(userContext, canGoBack, isLastPage));
        return page;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.wp_homepage_onboarding_menu_title);
    }

    @Override
    protected String getDescription() {
        return getString(R.string.wp_homepage_onboarding_menu_description);
    }
}
