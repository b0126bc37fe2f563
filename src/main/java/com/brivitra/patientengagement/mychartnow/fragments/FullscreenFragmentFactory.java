package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * The full-screen Now screen: the host's toolbar is hidden while it shows. It can open one activity
 * (a deep link, as from a push notification) on top of itself, and can leave out the welcome popup.
 */
public class FullscreenFragmentFactory {
    private static final String KEY_ACTIVITY_TO_SHOW = ".mychartnow.fragments.FullscreenFragmentFactory.KEY_ACTIVITY_TO_SHOW";
    private static final String KEY_SHOW_WELCOME = ".mychartnow.fragments.FullscreenFragmentFactory.KEY_SHOW_WELCOME";

    private FullscreenFragmentFactory() {
    }

    public static Fragment newInstance(PatientContext patientContext) {
        // No activity to open, and the welcome is shown.
        return newInstance(patientContext, null, true);
    }

    /**
     * @param activityToShow the deep link of the activity to open once shown; blank opens none
     */
    public static Fragment newInstance(PatientContext patientContext, String activityToShow, boolean shouldShowWelcome) {
        Fragment fragment = new FullscreenFragment();
        // Starts from MyChartNowFragment's own arguments, so the subclass finds everything the
        // base reads. The two keys below are added to that bundle.
        Bundle args = MyChartNowFragment.newInstance(patientContext).getArguments();
        args.putString(KEY_ACTIVITY_TO_SHOW, activityToShow);
        args.putBoolean(KEY_SHOW_WELCOME, shouldShowWelcome);
        fragment.setArguments(args);
        return fragment;
    }

    public static class FullscreenFragment extends MyChartNowFragment {
        @Override
        public void onViewCreated(View theView, Bundle savedInstanceState) {
            super.onViewCreated(theView, savedInstanceState);
            IComponentHost host = getComponentHost();
            if (host != null) {
                // Hidden after super has built the view, and shown again in onDestroyView. Without
                // a host, nothing is hidden.
                host.setToolBarVisibility(false);
            }
            String activityToShow = requireArguments().getString(KEY_ACTIVITY_TO_SHOW);
            IDeepLinkComponentAPI deepLinks = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            // Only on first creation, so recreating the fragment does not open the activity a
            // second time. Blank text opens nothing.
            if (savedInstanceState == null && !StringUtils.isNullOrWhiteSpace(activityToShow) && deepLinks != null) {
                Intent intent = deepLinks.makeIntentForActivity(activityToShow, getContext());
                if (intent != null) {
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onDestroyView() {
            // Restores the toolbar before the view goes, to balance the hide in onViewCreated.
            IComponentHost host = getComponentHost();
            if (host != null) {
                host.setToolBarVisibility(true);
            }
            super.onDestroyView();
        }

        /** Without the welcome, its popup is never started (and not asked for again here). */
        @Override
        @SuppressWarnings("deprecation")
        public void startActivityForResult(Intent intent, int requestCode) {
            // Only the welcome request is dropped; every other request goes through. Dropped this
            // way, no result comes back for it either.
            if (requestCode == REQUEST_CODE_WELCOME && !requireArguments().getBoolean(KEY_SHOW_WELCOME)) {
                return;
            }
            super.startActivityForResult(intent, requestCode);
        }
    }
}
