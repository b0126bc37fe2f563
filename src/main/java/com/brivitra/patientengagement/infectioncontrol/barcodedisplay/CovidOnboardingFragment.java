package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingView;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

/**
 * Onboarding for the COVID status before login: what it is, then what it shares, with the action
 * that turns it on. Completing it reports true to the target fragment or the activity's result.
 */
public class CovidOnboardingFragment extends OnboardingHostFragment {

    public static CovidOnboardingFragment newInstance(PatientContext patientContext) {
        CovidOnboardingFragment fragment = new CovidOnboardingFragment();
        Bundle bundle = new Bundle();
        // The pages below cast _userContext to PatientContext, so what is stored here must be one.
        bundle.putParcelable(KEY_USER_CONTEXT, patientContext);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void addFragmentsToViewPager(OnboardingView onboardingView) {
        // The list order is the page order: the introduction, then the confirmation.
        ArrayList<Fragment> fragmentList = new ArrayList<>();

        PreloginOnboardingFragment introduction = PreloginOnboardingFragment.newInstance((PatientContext) _userContext, false, false);
        introduction.setListener(onboardingView);
        // Only the introduction gets the component host; the confirmation reports to the
        // onboarding view through its page listener.
        introduction.setComponentHost(_componentHost);
        fragmentList.add(introduction);

        PreloginConfirmationFragment confirmation = PreloginConfirmationFragment.newInstance((PatientContext) _userContext, true, true);
        confirmation.setPageListener(onboardingView);
        fragmentList.add(confirmation);

        onboardingView.setAdapterFragmentList(fragmentList);
    }
}
