/*
 * Hosts onboarding pages inside an OnboardingView. It finds its component host when attached and
 * reads the user context from its arguments. It then inflates the view, and once the view exists
 * it wires the child fragment manager and itself as listener before a subclass adds the pages. A
 * back press steps the view back a page. Closing the pages sends the outcome first to the target
 * fragment, then to the component host.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * A screen of onboarding pages. When they are closed, the result goes to the target fragment (an
 * {@link IOnboardingListener}) if there is one, and the component host closes the screen with it
 * as its result (RESULT_OK, extra {@value #EXTRA_ACTION_COMPLETE}).
 */
public abstract class OnboardingHostFragment extends Fragment implements IOnboardingListener, IComponentFragment {
    public static final String KEY_USER_CONTEXT = "ONBOARDING.KEY_USER_CONTEXT";
    public static final String EXTRA_ACTION_COMPLETE = "ONBOARDING_ACTION_COMPLETE";

    protected UserContext _userContext;
    protected IComponentHost _componentHost;
    protected OnboardingView _onboardingView;

    /** Adds the pages, with {@link OnboardingView#setAdapterFragmentList}. */
    protected abstract void addFragmentsToViewPager(OnboardingView onboardingView);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent fragment is checked first, so a host fragment wins over a host activity. When
        // neither is a host, _componentHost stays null and dismissal only reaches the target
        // fragment.
        if (getParentFragment() instanceof IComponentHost) {
            _componentHost = (IComponentHost) getParentFragment();
        } else if (context instanceof IComponentHost) {
            _componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments _userContext stays null, and the view then skips theming.
            _userContext = getArguments().getParcelable(KEY_USER_CONTEXT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        _onboardingView = (OnboardingView) inflater.inflate(R.layout.wp_core_onboarding_activity, container, false);
        return _onboardingView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The manager is set before setUpView and before pages are added, because adding pages
        // calls showPage, which needs a manager. Passing the child manager keeps the pages nested
        // in this fragment without the view having to look it up.
        _onboardingView.setFragmentManager(getChildFragmentManager());
        _onboardingView.setUpView(_userContext, this);
        addFragmentsToViewPager(_onboardingView);
    }

    public IOnboardingPageFragmentListener getOnboardingPageListener() {
        return _onboardingView;
    }

    /** Goes back a page; false on the first page. */
    @Override
    public boolean handleBackNavigation() {
        // Before onCreateView has run the view is null, so the press is not consumed.
        return _onboardingView != null && _onboardingView.handleBackButton();
    }

    @Override
    public void onRetainedConfigurationChange() {
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onboardingDismissed(boolean completed) {
        Fragment target = getTargetFragment();
        if (target instanceof IOnboardingListener) {
            ((IOnboardingListener) target).onboardingDismissed(completed);
        }
        if (_componentHost != null) {
            // The result code is RESULT_OK whether or not the pages were completed. Only the extra
            // carries the completed flag.
            _componentHost.closeComponentFragment(Activity.RESULT_OK, new Intent().putExtra(EXTRA_ACTION_COMPLETE, completed));
        }
    }
}
