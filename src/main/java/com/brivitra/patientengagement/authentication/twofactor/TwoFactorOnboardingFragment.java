package com.brivitra.patientengagement.authentication.twofactor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingView;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.Collections;

/**
 * One page that explains two-factor authentication; finishing it turns it on on the server before
 * the screen closes.
 */
public class TwoFactorOnboardingFragment extends OnboardingHostFragment {

    public static TwoFactorOnboardingFragment newInstance(UserContext userContext) {
        TwoFactorOnboardingFragment fragment = new TwoFactorOnboardingFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_USER_CONTEXT, userContext);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void addFragmentsToViewPager(OnboardingView onboardingView) {
        Page page = new Page();
        page.setArguments(OnboardingPageFragment.putArgs(_userContext, false, true));
        page.setListener(onboardingView);
        page.setComponentHost(_componentHost);
        // There is a single page, so finishing it finishes the onboarding.
        onboardingView.setAdapterFragmentList(Collections.<Fragment>singletonList(page));
    }

    @Override
    public void onboardingDismissed(boolean completed) {
        // Skipping closes the screen without a server call, so two-factor stays as it was.
        if (!completed) {
            super.onboardingDismissed(false);
            return;
        }
        // The screen closes only after the server accepts the change. On error it stays open, and
        // the host handles the failure.
        TwoFactorOptInFragment.update(_userContext, true, answer -> super.onboardingDismissed(true),
                error -> _componentHost.handleWebServiceTaskFailed(error));
    }

    /** The explanation. */
    public static class Page extends OnboardingPageFragment {
        @Override
        protected String getTitle() {
            return getString(R.string.wp_two_factor_title);
        }

        @Override
        protected String getDescription() {
            return getString(R.string.wp_two_factor_explanation);
        }
    }
}
