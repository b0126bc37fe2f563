/*
 * Supplies the title, description and image for a pre-login onboarding page whose layout and
 * navigation come from OnboardingPageFragment. The description changes depending on whether the
 * patient has lab-details access, and the image depends on whether the component API found by key
 * reports the new login as enabled. Creating the view also records, through
 * InfectionControlHelper, that the pre-login status prompt was acted on.
 */
package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.helpers.InfectionControlHelper;

public class PreloginOnboardingFragment extends OnboardingPageFragment {

    public static PreloginOnboardingFragment newInstance(PatientContext patientContext, boolean canGoBack, boolean isLast) {
        PreloginOnboardingFragment fragment = new PreloginOnboardingFragment();
        // The base class builds the Bundle, so its keys match what the base reads into
        // _userContext and the navigation flags.
        Bundle args = OnboardingPageFragment.putArgs(patientContext, canGoBack, isLast);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getDescription() {
        // _userContext is the base class's context field, cast here to PatientContext for the
        // access check.
        if (InfectionControlHelper.hasLabDetailsAccess((PatientContext)_userContext)) {
            return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_description);
        }
        return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_description_no_test_results);
    }

    @Override
    protected Drawable getImage() {
        // When no component API is registered under this key, the old-login image is used.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if(myChartRefComponentAPI != null) {

            return ResourcesCompat.getDrawable(getResources(), myChartRefComponentAPI.isNewLoginEnabled(getContext()) ? R.drawable.covid_prelogin_new_login : R.drawable.covid_prelogin_old_login, null);

        } else {
            return ResourcesCompat.getDrawable(getResources(), R.drawable.covid_prelogin_old_login, null);
        }
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View createView = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after the base view is built and again on each re-creation of the view, not just
        // the first time the page appears.
        InfectionControlHelper.markPreloginCovidStatusActed((PatientContext)_userContext);
        return createView;
    }
}
