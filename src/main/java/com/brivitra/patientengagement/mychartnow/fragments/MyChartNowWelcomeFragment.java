/*
 * Shows a welcome screen for a patient's current encounter, built entirely from a patient context
 * and activity data stored in its arguments. When the view is created it fills the greeting and
 * welcome labels, applies the organization's branded colors, sets the onboarding text, wires a
 * done button and a video button, and plays a header animation. The done button reports to
 * whatever attached context implements WelcomeListener. The video button opens the onboarding
 * video. The static showWelcomePopup helper does not use this fragment directly; it starts the
 * popup activity for a result on a host fragment.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;
import com.brivitra.patientengagement.mychartnow.models.ActivityType;
import com.brivitra.patientengagement.mychartnow.models.NowActivityData;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;

/**
 * A screen to be shown instead of the MyChart Now activity list view when the user hasn't acknowledged welcome message.
 *
 * In order to use this class correctly please instantiate with the static newInstance() method and provide the patient in the fragment arguments.
 */
public class MyChartNowWelcomeFragment extends androidx.fragment.app.Fragment {
    /**
     * newInstance writes these keys and the private getters read them, so both sides must use the
     * same constants.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_NOW_INFO = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment.KEY_NOW_INFO";

    /**
     * Kept as fields because applyTheme recolors them after onCreateView has assigned them.
     */
    private TextView greetingLabel;
    private TextView welcomeLabel;
    /**
     * Held so onDestroy can release it; it stays null when onCreateView returns early on missing
     * data.
     */
    private GifView headerAnimation;

    /**
     * Set only when the attaching context implements WelcomeListener and cleared on detach, so it
     * is null for any other host.
     */
    private WelcomeListener listener;

    /**
     * Factory function to create a MyChartNowWelcomeFragment
     *
     * @param patientContext The patient we're displaying data for
     * @param nowInfo The instance of NowActivityData that has data about the activities
     *
     * @return An instantiated MyChartNowWelcomeFragment
     */
    public static Fragment newInstance(PatientContext patientContext, NowActivityData nowInfo) {
        Fragment fragment = new MyChartNowWelcomeFragment();

        Bundle args = new Bundle();
        // Both values are stored as parcelables; either may be null, and the getters then return
        // null.
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_NOW_INFO, nowInfo);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns without launching when the host, the patient context or its user is null; nowInfo is
     * passed to the intent even if null. Because the activity is started on the host fragment, its
     * result reaches that fragment's onActivityResult with the given request code.
     */
    public static void showWelcomePopup(Fragment host, PatientContext patientContext, NowActivityData nowInfo, int requestCode) {
        if (host == null || patientContext == null || patientContext.getUser() == null) {
            return;
        }

        Intent intent = MyChartNowWelcomePopupActivity.createIntent(host.getContext(), patientContext, nowInfo);

        host.startActivityForResult(intent, requestCode);

        // The slide-in transition is applied only when the host is attached to an activity, right
        // after the launch so it affects that activity start.
        if (host.getActivity() != null) {
            host.getActivity().overridePendingTransition(R.anim.slide_in, 0);
        }
    }

    /*
     * Gets the NowEncounter from the now info.
     *
     * @return the NowEncounter or null.
     */
    @Nullable
    private NowEncounter getNowEncounter() {
        if (getNowInfo() != null) {
            // Reads the arguments on every call, so it reflects whatever was stored by
            // newInstance.
            return getNowInfo().getEncounter();
        }
        return null;
    }

    /*
     * Gets now info from the fragment's arguments.
     *
     * @return the NowActivityData or null.
     */
    @Nullable
    private NowActivityData getNowInfo() {
        if (getArguments() != null && getArguments().containsKey(KEY_NOW_INFO)) {
            return getArguments().getParcelable(KEY_NOW_INFO);
        }
        return null;
    }

    private void onDoneClicked(View view) {
        // With no listener attached, clicking done has no effect.
        if (listener != null) {
            listener.onWelcomeDismissed();
        }
    }

    private void onVideoClicked(PatientContext patientContext, View view) {
        // Needs an organization and an encounter identifier; the bedside context is looked up by
        // that identifier and the launch fragment is shown through this fragment's manager with an
        // empty tag.
        if (getPatientContext().getOrganization() != null && getNowEncounter() != null && getNowEncounter().getIdentifier() != null) {
            BedsideContext context = ContextProvider.get().getContext(getPatientContext().getOrganization(), getPatientContext().getUser(), getPatientContext().getPatient(), getNowEncounter().getIdentifier());
            Fragment videoFragment = ActivityType.OnboardingVideo.getLaunchFragment(patientContext, context, null, null);
            FragmentManager videoManager = getFragmentManager();
            if (videoManager != null) {
                ((EmbeddedVideoFragment) videoFragment).show(videoManager, "");
            }
        }

    }

    /*
     * Gets the patient context from the fragment's arguments.
     *
     * @return the patient context or null
     */
    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }

        return null;
    }

    /*
     * Applies the theme to the onboarding view.
     */
    private void applyTheme(@NonNull PatientContext patientContext, @NonNull View rootView) {
        // Set background color
        IPETheme theme;
        // With no organization there is no theme, and the views keep the colors from the layout.
        if (patientContext.getOrganization() != null) {
            theme = patientContext.getOrganization().getTheme();
        } else {
            theme = null;
        }

        // No theme to use? So be it
        if (theme == null) {
            return;
        }

        // Branded colors
        rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        // Both labels use the header text color, so the greeting and welcome message always match.
        greetingLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        welcomeLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Any context that does not implement WelcomeListener leaves the listener null.
        if (context instanceof WelcomeListener) {
            listener = (WelcomeListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_mychart_now_welcome_fragment, container, false);

        greetingLabel = view.findViewById(R.id.greetingLabel);
        welcomeLabel = view.findViewById(R.id.welcomeLabel);

        TextView onboardingLabel = view.findViewById(R.id.onboardingLabel);
        BottomButton doneButton = view.findViewById(R.id.doneButton);
        BottomButton videoButton = view.findViewById(R.id.videoButton);

        NowActivityData nowInfo = getNowInfo();
        NowEncounter nowEncounter = getNowEncounter();
        PatientContext patientContext = getPatientContext();

        // Invalid data, so we're done here.
        if (nowEncounter == null || patientContext == null || nowInfo == null) {
            // The view is returned with labels unfilled, no click listeners and no animation, and
            // headerAnimation remains null.
            return view;
        }

        CharSequence greeting = nowEncounter.getGreeting(getContext(), patientContext);
        // A null greeting hides the label with GONE, so it takes no space in the layout.
        if (greeting != null) {
            greetingLabel.setText(greeting);
            greetingLabel.setVisibility(View.VISIBLE);
        } else {
            greetingLabel.setVisibility(View.GONE);
        }

        CharSequence welcomeMessage = nowEncounter.getWelcomeMessage(getContext(), patientContext);
        if (welcomeMessage != null) {
            welcomeLabel.setText(welcomeMessage);
            welcomeLabel.setVisibility(View.VISIBLE);
        } else {
            welcomeLabel.setVisibility(View.GONE);
        }

        // Runs after the labels are assigned, since applyTheme sets their text color.
        applyTheme(patientContext, view);

        onboardingLabel.setText(nowInfo.getOnboardingMessage());

        doneButton.setOnClickListener(this::onDoneClicked);

        // The assert is checked only when assertions are enabled; otherwise a null api fails on
        // the next line.
        IMyChartNowComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        assert api != null;
        // A blank or missing onboarding URL hides the video button, though its click listener is
        // still attached below.
        if (StringUtils.isNullOrWhiteSpace(api.getMyChartNowOnboardingURL())) {
            videoButton.setVisibility(View.GONE);
        }
        videoButton.setOnClickListener((View v) -> {
            onVideoClicked(patientContext, v);
        });

        // The animation resource comes from the context type and is preloaded before it is played.
        int drawable = nowInfo.getContextType().getWelcomeHeaderAnimation();

        headerAnimation = view.findViewById(R.id.headerRevealAnimation);
        headerAnimation.preloadGifResources(new int[]{drawable});
        headerAnimation.playGifResource(drawable, 0);

        return view;
    }

    @Override
    public void onDestroy() {
        // Only an animation created by a completed onCreateView is released.
        if (headerAnimation != null) {
            headerAnimation.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Cleared so that a later done click cannot call back into a host this fragment has left.
        listener = null;
        super.onDetach();
    }

    /**
     * Listener for welcome dialog events.
     */
    public interface WelcomeListener {
        /**
         * Called when the done button is clicked.
         */
        void onWelcomeDismissed();
    }
}
