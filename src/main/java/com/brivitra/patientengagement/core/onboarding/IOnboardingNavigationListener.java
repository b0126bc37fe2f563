package com.brivitra.patientengagement.core.onboarding;

/**
 * Hears the buttons of an {@link OnboardingNavigationControlView}.
 */
public interface IOnboardingNavigationListener {
    void backTapped();

    void nextTapped();

    /**
     * Comes from the action button, which stays hidden until showAction.
     */
    void actionTapped();

    void playTapped();
}
