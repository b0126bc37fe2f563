package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.NowActivity;
import com.brivitra.patientengagement.mychartnow.models.NowActivityData;
import com.brivitra.patientengagement.mychartnow.models.NowContextType;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Main fragment for MyChart Now component. Hosts activities and the header.
 *
 * Takes a PatientContext argument in the form of the key KEY_PATIENT_CONTEXT.
 */
public class MyChartNowFragment extends Fragment implements IComponentHost {
    /**
     * Argument key for the patient context. newInstance writes it and getPatientContext reads it
     * back; both sides must keep the same string.
     */
    private static final String KEY_PATIENT_CONTEXT = "MyChartNowFragment.KEY_PATIENT_CONTEXT";
    /**
     * Read by isAnimated but never set by newInstance. When absent, the fragment treats itself as
     * not animated and commits its widget transaction at once.
     */
    private static final String KEY_IS_ANIMATED = "MyChartNowFragment.KEY_IS_ANIMATED";
    /**
     * Saved-state key for isShowingWelcomeMessage. It keeps a rotation or process restore from
     * opening a second welcome popup.
     */
    private static final String KEY_IS_SHOWING_WELCOME_MESSAGE = ".mychartnow.fragments.MyChartNowFragment._isShowingWelcomeMessage";

    /**
     * Request code for the welcome popup activity. onActivityResult uses it to tell that result
     * apart from results that go to super.
     */
    static final int REQUEST_CODE_WELCOME = 1;

    // The header fragment to use
    private HeaderFragment headerFragment;

    // Loading view to hide when we have the needed data
    private View loadingView;

    // Now information related to the patient
    private NowActivityData nowInfo;

    // Remember if the user was shown the welcome message
    private boolean isShowingWelcomeMessage;

    /**
     * Transaction built while the fragment is animating. It waits here until
     * commitPendingTransaction is called, and it is null at all other times.
     */
    private FragmentTransaction pendingTransaction;

    /**
     * Factory function to create a MyChartNowFragment
     *
     * @param patientContext The patient for which MyChartNow is being loaded
     *
     * @return An instantiated MyChartNowFragment
     */
    public static Fragment newInstance(PatientContext patientContext) {
        Fragment fragment = new MyChartNowFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sets up the header fragment for the MyChartNowFragment
     *
     * @param transaction The transaction being built
     */
    private void addHeaderFragment(FragmentTransaction transaction) {
        // Built fresh on every onCreate. headerFragment keeps this reference so displayNowInfo can
        // call setup on it later.
        Fragment hf = HeaderFragment.newInstance(getPatientContext());
        transaction.replace(R.id.header_fragment_holder, hf);
        headerFragment = (HeaderFragment) hf;
    }

    /**
     * Sets up a widget fragment for the given activity.
     *
     * Adds the fragment to the given transaction using the given patient context
     * and bedside context.
     *
     * @param transaction The transaction being built
     * @param patientContext The context of the current patient
     * @param context The context of the current encounter
     * @param activity The activity for which to create a widget
     */
    private void addWidgetFragment(FragmentTransaction transaction, PatientContext patientContext, EncounterContext context, NowActivity activity) {
        // newInstance may return null for an activity that has no widget. Such an activity adds
        // nothing to the transaction.
        Fragment wf = WidgetFragment.newInstance(patientContext, context, activity);

        if (wf != null) {
            // Uses add rather than replace, because several widgets share one container. That is
            // why displayNowInfo first removes the old WidgetFragments.
            transaction.add(R.id.widget_fragments, wf);
        }
    }

    /**
     * Creates the activity fragment
     *
     * Adds the fragment to the given transaction, uses the given patient and bedside contexts.
     *
     * @param transaction The transaction being built
     * @param patientContext The context of the current patient
     * @param context The context of the current encounter
     * @param activities Array of activity metadata (stored separately from widgets)
     */
    private void addActivityFragment(FragmentTransaction transaction, PatientContext patientContext, EncounterContext context, ArrayList<NowActivity> activities) {
        // Stays null when any link from nowInfo down to the context type is missing.
        // ActivityFragment then gets no header text.
        CharSequence header = null;

        if (nowInfo != null) {
            NowEncounter encounter = nowInfo.getEncounter();
            if (encounter != null) {
                NowContextType contextType = encounter.getContextType();
                if (contextType != null) {
                    header = contextType.getActivityHeader(getContext(), patientContext);
                }
            }
        }

        Fragment af = ActivityFragment.newInstance(patientContext, context, activities, header);
        transaction.replace(R.id.activity_fragment_holder, af);
    }

    /**
     * Called when a webservice task fails. Attempts to route the failure to the hosting
     * activity/fragment if possible, otherwise shows a generic error toast message.
     *
     * @param wsfex The exception that occurred during the failed webservice task
     */
    private void onWebServiceFailed(WebServiceFailedException wsfex) {
        // Hides the spinner even on failure, so a failed load does not leave an endless loading
        // state.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // The host gets first chance at handling the failure. The generic toast shows only when
        // there is no host or the host declines.
        if (getComponentHost() == null || !getComponentHost().handleWebServiceTaskFailed(wsfex)) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * Check if we should show the welcome message.
     */
    private boolean shouldShowWelcomeMessage(NowContextType contextType) {
        // Any missing input falls through to true, so the popup leans toward showing rather than
        // being skipped.
        Context context = getContext();

        // Show the welcome message if data is missing.
        if (context == null || contextType == null || nowInfo == null || nowInfo.getEncounter() == null) {
            return true;
        }

        // This preference file and key format must match dismissWelcomeMessage exactly, or a
        // dismissal is never found. The key combines the context type and the encounter, so each
        // encounter asks again.
        SharedPreferences preferences = context.getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);

        // Get the uniqueIdentifier from the ContextType so we can build the preference key.
        String dynamicPreferenceKey = ("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + contextType.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier());

        // Get whether the user has already dismissed the welcome message. Defaults to not.
        return !preferences.getBoolean(dynamicPreferenceKey, false);
    }

    private void setPendingTransaction(FragmentTransaction pendingTransaction) {
        this.pendingTransaction = pendingTransaction;
    }

    private MyChartNowComponentAPI getMyChartNowApi() {
        // Falls back to a new local instance when none is registered. Onboarding URL state set on
        // that instance is not shared with other readers of the provider.
        MyChartNowComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);
        if (api != null) {
            return api;
        } else {
            return new MyChartNowComponentAPI();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_IS_SHOWING_WELCOME_MESSAGE, isShowingWelcomeMessage);
    }

    /**
     * Inflate the fragment layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_mychart_now_fragment, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Done and Back record a lasting dismissal. Any other result still clears the
        // showing flag, so the popup can appear again on the next displayNowInfo.
        if (requestCode == REQUEST_CODE_WELCOME) {
            // Done and Back both mark the welcome message as dismissed
            if (resultCode == MyChartNowWelcomePopupActivity.RESULT_DONE || resultCode == MyChartNowWelcomePopupActivity.RESULT_BACK) {
                dismissWelcomeMessage();
            }

            isShowingWelcomeMessage = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Initialize the header fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The header is added in onCreate, before the view exists. As a result headerFragment is
        // non-null by the time displayNowInfo runs.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        addHeaderFragment(transaction);
        transaction.commit();
    }

    @Override
    public void onViewCreated(View theView, Bundle savedInstanceState) {
        // Restoring the flag here, before the load starts, keeps showWelcomeMessageIfNeeded from
        // reopening a popup that is still on screen.
        if (savedInstanceState != null) {
            isShowingWelcomeMessage = savedInstanceState.getBoolean(KEY_IS_SHOWING_WELCOME_MESSAGE);
        }

        PatientContext patientContext = getPatientContext();

        if (patientContext != null && patientContext.getOrganization() != null) {
            theView.setBackgroundColor(
                    patientContext.getOrganization().getTheme()
                            .getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        loadingView = theView.findViewById(R.id.mychart_now_loading_view);
        loadingView.setVisibility(View.VISIBLE);

        // The same API instance serves the load, the onboarding URL cache and the has-shown flag.
        final MyChartNowComponentAPI providedAPI = getMyChartNowApi();
        providedAPI.loadActivities(patientContext, new OnWebServiceCompleteListener<NowActivityData>() {
            @Override
            public void onWebServiceComplete(final NowActivityData info) {
                // Cancel out if the activity is null
                if (getActivity() == null) {
                    // Fires when the fragment is detached before the web service returns. Without
                    // this check, getActivity and getPatientContext below could fail.
                    return;
                }
                // if video onboarding is not enabled, come back to MyChartNow after loadActivities returns
                if (!getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.HOW_TO_VIDEOS)) {
                    displayNowInfo(info);
                    return;
                }

                // Otherwise, we should check for the embeddedVideoURL
                VideoResponseViewModel model = ViewModelProviders.of(getActivity()).get(VideoResponseViewModel.class);
                LiveData<VideoResponse> liveData = model.loadVideoLink(getPatientContext(), "OnboardingVideoBedsideMobile");

                final Observer<VideoResponse> observer = new Observer<VideoResponse>() {
                    @Override
                    public void onChanged(VideoResponse videoResponse) {
                        if (videoResponse != null && !StringUtils.isNullOrWhiteSpace(videoResponse.getVideoURL())) {
                            // Only the first non-blank URL is stored. An existing URL is never
                            // overwritten.
                            if (StringUtils.isNullOrWhiteSpace(providedAPI.getMyChartNowOnboardingURL())) {
                                providedAPI.setMyChartNowOnboardingURL(videoResponse.getVideoURL());
                            }
                        }

                        // Runs whether or not a URL arrived, so a failed video lookup never blocks
                        // the activity list.
                        displayNowInfo(info);
                    }
                };
                // if the onboarding URL is already known, display right away
                if (!StringUtils.isNullOrWhiteSpace(providedAPI.getMyChartNowOnboardingURL())) {
                    displayNowInfo(info);
                } else if (getView() != null) {
                    // otherwise wait for the video link to load
                    liveData.observe(getViewLifecycleOwner(), observer);
                }
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wsfex) {
                onWebServiceFailed(wsfex);
            }
        });

        // Set right after the request starts, not when it completes, so it is true even if the
        // load fails.
        providedAPI.setMyChartNowHasShownForCurrPatient(true);
    }

    /*
     * Do any needed processing of now data to display.
     */
    void displayNowInfo(final NowActivityData info) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        PatientContext patientContext = getPatientContext();
        // info is dereferenced without a null check, so callers must pass non-null data.
        NowEncounter encounter = info.getEncounter();

        // Invalid patient context, cancel out
        if (patientContext == null) {
            return;
        }

        // Save this information so we can use it later for display
        nowInfo = info;

        // MyChartNowFragment was destroyed, cancel out.
        if (getView() == null) {
            return;
        }

        // Store the encounter with the context provider
        ContextProvider.get().updateEncounters(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(encounter));

        // Get the bedside context for the activities, return out if we do not have it
        BedsideContext context = ContextProvider.get().getContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), encounter);
        // Without a bedside context, no widgets or activities are shown. The welcome popup check
        // is skipped too.
        if (context == null) {
            return;
        }

        ArrayList<NowActivity> activityList = new ArrayList<>();
        ArrayList<NowActivity> widgets = new ArrayList<>();
        ArrayList<NowActivity> headerList = new ArrayList<>();

        // Each activity goes into exactly one list. Widget is checked first, so a type that is
        // both widget and ButtonPlus counts as a widget.
        for (NowActivity activity : encounter.getActivities()) {
            if (activity.getActivityType().isWidget()) {
                widgets.add(activity);
            } else if (activity.getActivityType().isButtonPlus()) {
                headerList.add(activity);
            } else {
                activityList.add(activity);
            }
        }

        // Ensure that the header has all the information it needs!
        if (headerFragment != null) {
            headerFragment.setup(info, headerList);
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Removing every existing WidgetFragment makes repeated calls idempotent. Otherwise a
        // reload would stack a second copy of each widget.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof WidgetFragment) {
                // Needs to be removed to avoid duplicated data
                transaction.remove(fragment);
            }
        }
        for (NowActivity activity : widgets) {
            // Widgets the encounter has no security for are left out. The activity list is passed
            // on without this filter.
            if (activity.getActivityType().hasSecurityForEncounter(context)) {
                addWidgetFragment(transaction, patientContext, context, activity);
            }
        }

        addActivityFragment(transaction, patientContext, context, activityList);

        // An animated fragment defers its commit. The transaction is applied only when
        // commitPendingTransaction runs.
        if (isAnimated()) {
            setPendingTransaction(transaction);
        } else {
            transaction.commitAllowingStateLoss();
        }

        showWelcomeMessageIfNeeded();
    }

    @Override
    public void setAllowPopUpInterruptions(boolean allow) {}

    @Override
    public void setComponentTitle(String title) {}

    /*
     * Gets the component host from the parent fragment or host activity.
     */
    @Nullable
    IComponentHost getComponentHost() {
        // The parent fragment takes precedence over the activity. Null means the launch and
        // failure calls below become no-ops or return false.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        } else {
            return null;
        }
    }

    /*
     * Gets the header fragment for MyChartNowFragment.
     *
     * @return the HeaderFragment or null
     */
    @Nullable
    protected HeaderFragment getHeaderFragment() {
        return headerFragment;
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType) {
        if (getComponentHost() != null) {
            getComponentHost().launchComponentFragment(fragment, navigationType);
        }
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedViews) {
        if (getComponentHost() != null) {
            getComponentHost().launchComponentFragment(fragment, navigationType, sharedViews);
        }
    }

    @Override
    public void closeComponentFragment(int fragmentIdentifier) {
        Fragment fragment = getChildFragmentManager().findFragmentById(fragmentIdentifier);
        // isAdded guards against removing a fragment that is already being torn down.
        if (fragment != null && fragment.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public boolean handleWebServiceTaskFailed(WebServiceFailedException ex) {
        return getComponentHost() != null && getComponentHost().handleWebServiceTaskFailed(ex);
    }

    @Override
    public boolean handleWebServiceTaskFailedAndClose(WebServiceFailedException ex) {
        return getComponentHost() != null && getComponentHost().handleWebServiceTaskFailedAndClose(ex);
    }

    @Nullable
    PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }

        return null;
    }

    private boolean isAnimated() {
        if (getArguments() != null && getArguments().containsKey(KEY_IS_ANIMATED)) {
            return getArguments().getBoolean(KEY_IS_ANIMATED);
        }
        return false;
    }

    private void dismissWelcomeMessage() {
        Context context = getContext();

        // Any missing piece makes this a no-op, and the popup will show again next time.
        if (context == null || nowInfo == null || nowInfo.getEncounter() == null || nowInfo.getEncounter().getContextType() == null) {
            // We're missing necessary data to track whether this key exists, bail out.
            return;
        }

        NowContextType contextType = nowInfo.getEncounter().getContextType();
        SharedPreferences preferences = context.getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        // Get the uniqueIdentifier from the ContextType and save that to the preferences_key so we
        // can grab it in the future to dismiss the welcome message.
        String dynamicPreferenceKey = ("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + contextType.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier());

        preferencesEditor.putBoolean(dynamicPreferenceKey, true);
        // apply writes asynchronously. A read right after it in the same process still sees the
        // new value.
        preferencesEditor.apply();
    }

    private void showWelcomeMessageIfNeeded() {
        // Do we need to show the welcome message?
        if (!isShowingWelcomeMessage && nowInfo != null && shouldShowWelcomeMessage(nowInfo.getContextType())) {
            isShowingWelcomeMessage = true;
            MyChartNowWelcomeFragment.showWelcomePopup(this, getPatientContext(), nowInfo, REQUEST_CODE_WELCOME);
        }
    }

    protected void commitPendingTransaction() {
        if (pendingTransaction != null) {
            // Allows state loss because the animation can end after onSaveInstanceState, when a
            // plain commit would throw.
            pendingTransaction.commitAllowingStateLoss();
        }
        pendingTransaction = null;
    }
}
