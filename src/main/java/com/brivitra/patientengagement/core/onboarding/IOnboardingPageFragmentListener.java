package com.brivitra.patientengagement.core.onboarding;

/**
 * What an onboarding page asks of the pager that shows it.
 */
public interface IOnboardingPageFragmentListener {
    /**
     * On the last page, OnboardingView closes the pages as completed.
     */
    void next();

    void back();

    /** @param completed see {@link IOnboardingListener#onboardingDismissed} */
    void dismissPager(boolean completed);
}
