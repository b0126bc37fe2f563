package com.brivitra.patientengagement.core.onboarding;

/**
 * Hears that the onboarding pages were closed.
 */
public interface IOnboardingListener {
    /**
     * @param completed true when the user finished with the pages' action, false when they
     *                  skipped, declined or went back out
     */
    void onboardingDismissed(boolean completed);
}
