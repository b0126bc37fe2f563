/*
 * Shows a patient's or an encounter's test results in a paged list and loads each further page
 * only when the list asks for more. The fragment gets its context from its arguments, chooses
 * encounter mode or patient mode, and builds the list adapter once the view is created. Each load
 * goes to one of three requests: encounter results, patient results paged by a continuation token,
 * or aggregate patient results paged by the result items the previous response returned. Every
 * response passes through a request counter so that only the newest request updates the shared
 * state. That state is the load state, the accumulated groups and the paging cursors. Local
 * broadcasts and a switcher component can clear the list and start loading again from the first
 * page.
 */
package com.brivitra.patientengagement.testresults.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.TestResultsServiceProvider;
import com.brivitra.patientengagement.testresults.adapters.TestResultsAdapter;
import com.brivitra.patientengagement.testresults.interfaces.TestResultsListener;
import com.brivitra.patientengagement.testresults.models.TestResultGroup;
import com.brivitra.patientengagement.testresults.models.TestResultItem;
import com.brivitra.patientengagement.testresults.models.TestResultsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Test Results List Fragment
 */
public class TestResultsFragment extends Fragment
        implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener, TestResultsListener {

    /**
     * Argument keys carry the full class name as a prefix, so they cannot collide with other keys
     * placed in the same Bundle.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.testresults.fragments.TestResultsFragment.KEY_ACTIVITY_TITLE";
    /**
     * Fixed tags for the error-popup and organization dialogs, passed to DialogFragment.show.
     */
    private static final String TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT = ".testresults.H2GErrorPopupFragment#TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT";
    private static final String TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT = ".testresults.H2GErrorPopupFragment#TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT";

    /**
     * Stores only the encounter context and title in the arguments; getPatientContext reads them
     * back later and treats an encounter context as the patient context too.
     */
    public static TestResultsFragment newEncounterInstance(@NonNull EncounterContext encounterContext,
                                                           @NonNull String activityTitle) {
        TestResultsFragment fragment = new TestResultsFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Patient-mode counterpart of newEncounterInstance; with no encounter context in the
     * arguments, onCreate leaves encounterMode false.
     */
    public static TestResultsFragment newPatientInstance(@NonNull PatientContext patientContext,
                                                         @NonNull String activityTitle) {
        TestResultsFragment fragment = new TestResultsFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * NOT_LOADED and ERROR allow a new request; IN_PROGRESS blocks a second concurrent one;
     * PARTIALLY_DONE means more pages remain; DONE means the last page was received.
     */
    private enum LoadState {
        NOT_LOADED, ERROR, IN_PROGRESS, DONE, PARTIALLY_DONE
    }

    /**
     * Set only when the attaching context implements the host interface; otherwise updateTitle
     * falls back to the activity title.
     */
    @Nullable
    private IComponentHost componentHost;

    private EncounterContext encounterContext;
    private PatientContext patientContext;

    /**
     * First taken from the context type in onCreate, then overwritten by the switcher in
     * onSwitchContext.
     */
    private boolean encounterMode;
    private String activityTitle;
    private String preText;
    private String postText;

    /**
     * Set when a patient-mode response reports a refreshable organization link; reloadResults
     * clears it on a first load unless a patient-mode context switch preserves it.
     */
    private boolean refreshRequired;

    /**
     * Only obtained when an encounter context exists; its fragment is placed into switcherLayout
     * as a child fragment.
     */
    private IMyChartNowComponentAPI.IMyChartNowSwitcher switcher;
    //this is the list shown in the recycler view
    private List<TestResultGroup> resultGroups = new ArrayList<>();

    /**
     * Read by updateAdapter to decide whether the post text and the loading footer are shown, and
     * by reloadResults to decide whether a request may start.
     */
    private LoadState loadState = LoadState.NOT_LOADED;

    //this list is only used for aggregate loading. It is sent with the next request so each
    //organization knows which results to return next
    private List<TestResultItem> resultItems = new ArrayList<>();

    //count the number of requests that are issued, If the requestCount is not equal to the requestId
    //of the request in a callback, we ignore the data from that callback
    private int requestCount = 1;

    /**
     * The views below are found in onCreateView, so methods that use them must not run before the
     * view exists.
     */
    private RecyclerView recyclerView;
    private TestResultsAdapter adapter;
    private View switcherLayout;
    private View loadingView;
    private CommunityDataSourceRefreshView refreshBanner;
    private View h2gErrorBanner;

    private TextView emptyView;

    //whether the organization supports Happy Together, which makes loading aggregate
    private boolean happyTogetherEnabled;
    /**
     * Used only in non-aggregate patient mode, where it is appended to the page URL; an empty
     * value means no further pages.
     */
    private String continuationToken;

    /**
     * Gets the PatientContext from this Fragment's arguments.
     */
    private PatientContext getPatientContext() {
        //Try to set encounterContext if it hasn't been set yet
        if (encounterContext == null && getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            // Arguments are read lazily and cached in the fields, so later calls skip the Bundle
            // lookups.
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        //Try to set patientContext if it hasn't been set yet
        if (patientContext == null && getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        // An encounter context can stand in as the patient context, and when both exist the
        // encounter context is returned, so callers always see the most specific one.
        if (patientContext == null && encounterContext != null) {
            patientContext = encounterContext;
        }

        //Return the encounter context if we have one
        return encounterContext != null ? encounterContext : patientContext;
    }

    //results are loaded in aggregate with Happy Together or in encounter mode
    private boolean shouldLoadAggregate() {
        // Both conditions share the result-item paging path; encounter mode, however, still goes
        // through loadEncounterResults instead of loadPatientResults.
        return happyTogetherEnabled || encounterMode;
    }

    private void showResultsList() {
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    //result groups has nothing in it
    private boolean isResultsEmpty() {
        // Checked before a request so the full-screen loading view appears only when there is
        // nothing on screen yet.
        return resultGroups.size() == 0;
    }

    //if some or all of our results can still be loaded further
    private boolean isPartiallyDone() {
        //an empty list of result items is treated as not yet done
        if (resultItems.size() == 0) {
            // With no items to continue from, the code reports more work remaining, so an empty
            // response becomes PARTIALLY_DONE rather than DONE.
            return true;
        }
        //in the case where we have a single continuation token, we just check if it exists or not
        if (resultItems.size() == 1) {
            // A single item continues only if its token is non-empty, e.g. a token of "abc" gives
            // PARTIALLY_DONE and a token of "" gives DONE.
            return !resultItems.get(0).getContinuationToken().equals("");
        }
        //with several organizations, loading is partial while any organization is not complete
        for (TestResultItem resultItem : resultItems) {
            // With several items, a single incomplete one is enough: items A complete and B
            // incomplete give true; all complete gives false.
            if (!resultItem.isComplete()) {
                return true;
            }
        }
        return false;
    }

    //clear the shown results and start a new load
    private void refreshList(){
        // A new list instance is used so the adapter is handed an empty list before
        // loadResults(true) resets the paging state and requests the first page.
        resultGroups = new ArrayList<>();
        updateAdapter();
        loadResults(true);
    }

    private void updateAdapter(){
        recyclerView.setVisibility(View.VISIBLE);

        String webServiceUrl = "";
        // The Interconnect URL comes from the encounter in encounter mode and from the patient
        // otherwise; it stays empty when the chosen source is missing.
        if (encounterMode && encounterContext.getEncounter() != null) {
            webServiceUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
        } else if (!encounterMode && getPatientContext().getPatient() != null) {
            webServiceUrl = getPatientContext().getPatient().getWebServiceUrl(UrlType.Interconnect);
        }

        if (adapter != null) {
            // The post text is passed only in DONE so it appears after the last page, and the
            // loading flag is true for IN_PROGRESS and PARTIALLY_DONE so the list can show more is
            // coming.
            adapter.updateData(preText, loadState == LoadState.DONE ? postText : null, resultGroups,
                    loadState == LoadState.IN_PROGRESS || loadState == LoadState.PARTIALLY_DONE,
                    webServiceUrl, encounterMode);
        }
    }

    private void showLoading(){
        recyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts for the
     * whole life of the fragment, including while the view is gone.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action maps to an empty string, which matches no case and is
            // ignored instead of failing the switch.
            String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
            switch (action) {
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                    // A connection change discards the shown groups and reloads from the first
                    // page.
                    refreshList();
                    break;
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":
                    // If community updates are happening
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus status = (CommunityDataSourceRefreshView.CommunityDataRefreshStatus)
                            intent.getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");
                    // The status from the broadcast is shown only when a refresh was already found
                    // to be needed; otherwise the banner keeps its state.
                    if (refreshRequired){
                        refreshBanner.updateBannerText(getString(R.string.wp_test_results_activity_title).toLowerCase(),
                                R.string.wp_community_organization_out_of_date_warning_testresult, status);
                        refreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves componentHost null, which
        // updateTitle handles.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without any context in the arguments nothing else is set up, so the receiver is not
        // registered and encounterMode stays false.
        PatientContext patientContext = getPatientContext();
        if (patientContext == null){
            return;
        }

        // Encounter mode here follows the type of the context that was resolved, as given to the
        // factory methods.
        encounterMode = (patientContext instanceof EncounterContext);

        if (getArguments() != null && getArguments().containsKey(KEY_ACTIVITY_TITLE)) {
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }

        //do the happyTogetherEnabled calculation here
        IPEOrganization organization = patientContext.getOrganization();
        if (organization != null){
            // The feature flag is read once here; shouldLoadAggregate uses it for every later
            // request.
            happyTogetherEnabled = organization.isFeatureAvailable(SupportedFeature.HAPPY_TOGETHER);
        }

        // Register a broadcast receiver for data refresh.
        if (getContext() != null) {
            // Both actions handled by connectionReceiver must be in the filter or their broadcasts
            // never reach onReceive.
            IntentFilter filter = new IntentFilter();
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(connectionReceiver, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_testresults_list_fragment, container, false);

        IPETheme theme = null;
        // The branded background is applied only when an organization exists; theme stays null
        // otherwise and setupRecyclerView then skips its own background.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
            theme = getPatientContext().getOrganization().getTheme();

            // Set backgroundColor
            int backgroundColor = theme.getBrandedColor(
                    getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            rootView.setBackgroundColor(backgroundColor);
        }

        recyclerView = rootView.findViewById(R.id.wp_testreults_recyclerview);
        // The list starts hidden and becomes visible in updateAdapter or showResultsList once data
        // or an error arrives.
        recyclerView.setVisibility(View.GONE);
        setupRecyclerView(theme);

        emptyView = rootView.findViewById(R.id.wp_testresults_empty_view);
        emptyView.setText(R.string.wp_test_results_no_data);
        emptyView.setVisibility(View.GONE);
        loadingView = rootView.findViewById(R.id.wp_testresults_loading);
        switcherLayout = rootView.findViewById(R.id.wp_testresults_parent_fragment_switcher_layout);

        refreshBanner = rootView.findViewById(R.id.wp_h2g_refresh_banner);
        // refreshRequired is still false on a fresh fragment, so this normally hides the banner
        // and sets up its click action once.
        updateRefreshBanner();

        h2gErrorBanner = rootView.findViewById(R.id.wp_testresults_h2g_error_banner_container);
        h2gErrorBanner.setVisibility(View.GONE);

        IPEOrganization organization = getPatientContext().getOrganization();
        if (organization != null) {
            preText = organization.getCustomString(getActivity(),
                    IPEOrganization.OrganizationCustomString.TEST_RESULTS_PRE_TEXT);
            postText = organization.getCustomString(getActivity(),
                    IPEOrganization.OrganizationCustomString.TEST_RESULTS_POST_TEXT);
            // In patient mode the organization's custom title replaces the argument title; in
            // encounter mode the argument title is kept.
            if (!encounterMode) {
                activityTitle = organization.getCustomString(getActivity(),
                        IPEOrganization.OrganizationCustomString.TEST_RESULTS);
            }
        }

        // Falls back to the built-in title when neither source gave a non-blank title.
        if (StringUtils.isNullOrWhiteSpace(activityTitle)) {
            activityTitle = getString(R.string.wp_test_results_activity_title);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = getContext();
        if (context != null) {
            // Pairs with the registration in onCreate; skipped when no context is available.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is applied on every resume because the host or activity may have been showing
        // another title meanwhile.
        updateTitle();
        // May have been loaded in the background, so update
        // the adapter to reflect the loaded data.
        updateAdapter();
    }

    @Override
    public void onSwitchContext(IMyChartNowComponentAPI.MyChartNowSwitcherContext context) {
        // Any switcher value other than Encounter puts the fragment in patient mode.
        encounterMode = context == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;

        resultGroups = new ArrayList<>();
        updateAdapter();

        // Passing true for the second flag keeps a pending refresh banner when switching to
        // patient mode; reloadResults still clears it in encounter mode.
        reloadResults(true, true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The switcher is offered only for an encounter context; a patient-only fragment hides the
        // switcher area.
        if (encounterContext != null) {
            IMyChartNowComponentAPI myChartNowComponent = ComponentAPIProvider.getComponentAPIProvider()
                    .get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponent != null) {
                switcher = myChartNowComponent.getMyChartNowSwitcherFragment(encounterContext, "WB_RESULTS");
                if (switcher != null) {
                    showSwitcherFragment();
                    // Applies the switcher's current mode right away, which clears the list and
                    // starts a load with that mode.
                    onSwitchContext(switcher.getCurrentContext());
                }
            }
        } else {
            switcherLayout.setVisibility(View.GONE);
        }

        // Starts the first load; any load started earlier by onSwitchContext is superseded, since
        // its callback then carries an older request number.
        loadResults(true);
    }

    @Override
    public void onRetryRequested() {
        // Not a first load, so the paging state is kept and the next page is requested, or a
        // failed load is retried, if loadState allows it.
        loadResults(false);
    }

    /**
     * Called when an organization is selected.  Shows a pop-up dialog containing the information about the organization
     * selected by the User.
     *
     * @param testResultGroup The organization selected by the User.
     */
    @Override
    public void onOrganizationSelected(TestResultGroup testResultGroup) {
        List<PEOrganizationInfo> organization = new ArrayList<>();
        // The dialog takes a list, so the single selected organization is wrapped in a one-item
        // list.
        organization.add(testResultGroup.getOrganization().getOrganizationInfo());
        DialogFragment fragment = H2GDataSourceFragment.newInstance(organization, testResultGroup.getDataSourceDetail(), true);

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragment.show(fragmentManager, TAG_FRAGMENT_TEST_RESULTS_H2G_ORG_ALERT);
        }
    }

    /**
     * Called when an error message is received.  Shows an alert dialog with the error message.
     */
    @Override
    public void onErrorMessage(@Nullable final String error) {
        // The message is shown with no title and a single OK button; if the fragment manager is
        // unavailable, nothing is shown.
        AlertUtil.AlertDialogFragment fragment = AlertUtil.makeAlertFragment(getContext(), ContextProvider.get().getContext(),
                null, error, true);
        fragment.addOKButton(getContext(), null);

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragment.show(fragmentManager, null);
        }
    }

    /**
     * Initializes the Recyclerview.
     */
    private void setupRecyclerView(@Nullable IPETheme theme) {
        // Without a context or patient context the adapter is never created, and updateAdapter
        // then skips the update.
        if (getContext() == null || getPatientContext() == null) {
            return;
        }

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        String webServiceUrl = "";
        // At setup time a URL is computed only for encounter mode; updateAdapter computes it again
        // for both modes on every update.
        if (encounterMode && encounterContext.getEncounter() != null) {
            webServiceUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
        }

        // Lab detail access is granted only when a patient exists and holds the LABDETAILS
        // security point.
        boolean securityLabDetails = getPatientContext().getPatient() != null &&
                getPatientContext().getPatient().hasSecurityPoint("LABDETAILS");

        // The adapter starts with an empty list; data arrives later through updateAdapter, and
        // this fragment receives its retry, organization and error callbacks.
        adapter = new TestResultsAdapter(getPatientContext(), encounterContext, new ArrayList<>(),
                webServiceUrl, securityLabDetails, activityTitle, encounterMode);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        adapter.setListener(this);

        if (theme != null) {
            // Set RV background color
            int backgroundColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            recyclerView.setBackgroundColor(backgroundColor);
        }
    }

    //set the switcher fragment content
    private void showSwitcherFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wp_testresults_parent_fragment_switcher_layout, switcher.getFragment());
        transaction.commit();
    }

    //show or hide the community refresh banner
    private void updateRefreshBanner() {
        IH2GManageMyAccountComponentAPI comp = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.HappyTogether, IH2GManageMyAccountComponentAPI.class);

        if (!refreshBanner.isBannerSetup()) {
            // The click action is attached only once per banner, and it captures the component
            // looked up here, which may be null.
            refreshBanner.setupBanner(getContext(), () -> launchCommunityRefresh(comp));
        }

        if (refreshRequired) {
            // With no component available, the banner is left unchanged even though a refresh is
            // needed.
            if (comp == null) {
                return;
            }

            // When the component can load status asynchronously, the status request is started and
            // the banner is not shown here; the receiver shows it when a banner-update broadcast
            // arrives.
            if (comp.canAsynLoadingExternalData()) {
                comp.setFeatureIsCurrentlyCheckingStatus("47");
                comp.launchCommunityLoadingStatusRequest(getContext());
                return;
            }

            // Otherwise the out-of-date warning is shown immediately with NORMAL status.
            refreshBanner.updateBannerText(getString(R.string.wp_test_results_activity_title).toLowerCase(),
                    R.string.wp_community_organization_out_of_date_warning_testresult,
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
            refreshBanner.setVisibility(View.VISIBLE);
        } else {
            // No refresh needed, so the banner is hidden.
            refreshBanner.setVisibility(View.GONE);
        }
    }

    //launch the community refresh activity
    private void launchCommunityRefresh(@Nullable IH2GManageMyAccountComponentAPI comp){
        if (comp == null) {
            return;
        }
        // Nothing is started if there is no component or if it returns no intent.
        Intent refreshIntent = comp.getCommunityRefreshActivityIntent(getPatientContext(), getContext(),
                IH2GManageMyAccountComponentAPI.CommunityUpdateContext.TESTRESULT);
        if (refreshIntent != null) {
            startActivity(refreshIntent);
        }
    }

    //set the title on the component host, or on the activity if there is no host
    private void updateTitle() {
        // The host title takes priority; the activity title is used only when no host is attached
        // and an activity exists.
        if (componentHost != null){
            componentHost.setComponentTitle(activityTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }

    //wipe our list of results back to a blank state
    private void resetState(){
        // NOT_LOADED lets reloadResults start a request; an empty token makes the non-aggregate
        // path ask for its first page.
        loadState = LoadState.NOT_LOADED;
        continuationToken = "";

        // An empty item list makes the aggregate path ask for its first page and makes
        // filterUnlinkedOrganizations report nothing.
        resultItems = new ArrayList<>();

        // The error banner is only ever shown by showH2gErrorBanner, so this reset is the point
        // where it gets hidden again.
        h2gErrorBanner.setVisibility(View.GONE);
    }

    //notify the user that the results load has failed somehow
    private void showLoadError() {
        //The fragment may have been detached before this async callback.
        if (getContext() == null){
            return;
        }

        // The list is shown even on failure so already loaded pages stay visible; ERROR allows a
        // later retry through reloadResults.
        showResultsList();
        loadState = LoadState.ERROR;
        ToastUtil.makeGenericServerErrorText(getContext(), Toast.LENGTH_LONG).show();
    }

    //actually set the result items and load the required results
    private void onResultsLoaded (TestResultsResponse response, int tempRequestCount){
        // Drops responses from superseded requests: after loads numbered 2 and then 3, a late
        // callback carrying 2 is ignored.
        if (tempRequestCount != requestCount){
            return;
        }

        //If the fragment has been detached (is null) we can safely ignore this async callback.
        if (getContext() == null) {
            return;
        }
        // From here on the response belongs to the current request, so the cursors and the list
        // are updated from it.
        showResultsList();
        continuationToken = response.getContinuationToken();
        if (shouldLoadAggregate()){
            // In aggregate mode the returned items become the cursor for the next request, and
            // isPartiallyDone decides whether more pages remain.
            resultItems = Arrays.asList(response.getResultItems());
            // Example: one returned item with an empty token gives DONE, and two items with one
            // incomplete give PARTIALLY_DONE.
            loadState = isPartiallyDone() ? LoadState.PARTIALLY_DONE : LoadState.DONE;
        } else { //not Aggregate
            resultItems = new ArrayList<>();
            // In token mode only the continuation token decides: an empty token means DONE, and
            // any other value means PARTIALLY_DONE.
            loadState = !continuationToken.equals("") ? LoadState.PARTIALLY_DONE : LoadState.DONE;
        }

        List<TestResultGroup> tempResultGroups = Arrays.asList(response.getResultGroups());
        // Only patient-mode responses can turn on the refresh banner, and only once until
        // reloadResults clears the flag.
        if (!encounterMode && !refreshRequired && response.hasRefreshableOrganizationLink()){
            refreshRequired = true;
            updateRefreshBanner();
        }

        // Groups accumulate across pages, so each page is appended to what is already shown.
        resultGroups.addAll(tempResultGroups);

        // With no groups at all the empty view is shown and the adapter is not updated.
        if (resultGroups.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            updateAdapter();
        }
        // Run after resultItems is updated, so the failed organizations are compared with the
        // items from this response.
        showH2gErrorBanner(response.getFailedOrgs());
    }

    //after getting each response, if there are any failed orgs we must make sure we show the
    //appropriate banner
    private void showH2gErrorBanner(final List<PEOrganizationInfo> organizations) {
        // Only failed organizations that still count as unlinked trigger the banner; if there are
        // none, the banner keeps its current visibility.
        if (filterUnlinkedOrganizations(organizations).size() != 0) {
            h2gErrorBanner.setVisibility(View.VISIBLE);
            TextView txt = h2gErrorBanner.findViewById(R.id.wp_testresults_h2g_error_banner);
            txt.setText(getString(R.string.wp_test_results_h2g_error));

            // The popup receives the same failed-organization list that was passed in, captured
            // when this listener was created.
            h2gErrorBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IH2GOrgPopupComponentAPI h2gOrgPopupComponent = ComponentAPIProvider.getComponentAPIProvider()
                            .get(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class);
                    DialogFragment frag = h2gOrgPopupComponent.getH2gErrorPopup(organizations,
                            getString(R.string.wp_test_results_h2g_error_popup_title));

                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        frag.show(fragmentManager, TAG_FRAGMENT_TEST_RESULTS_H2G_ERROR_ALERT);
                    }

                }
            });

            // For right-to-left layouts the text is aligned to the end via gravity.
            if (getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                txt.setGravity(Gravity.END);
                txt.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            }
        }
    }

    //create the appropriate requests, either with continuation tokens (with continuationToken NOT being empty)
    //or using resultItems to reference specific results
    private void loadResults(boolean firstLoad) {
        // A normal load does not preserve the refresh banner, so a first load clears
        // refreshRequired.
        reloadResults(firstLoad, false);
    }

    private void reloadResults(boolean firstLoad, boolean preserveRefreshBanner) {
        if (firstLoad){
            // A first load clears the cursors, state and error banner but not resultGroups, so
            // callers that need an empty list clear it themselves first.
            resetState();
            emptyView.setVisibility(View.GONE);

            // Don't disable the refresh banner if we're just switching
            // contexts.
            if (!preserveRefreshBanner || encounterMode) {
                // The refresh flag is kept only when preserving and in patient mode; example:
                // switching to patient mode keeps it, while switching to encounter mode clears it.
                refreshRequired = false;
            }

            updateRefreshBanner();
        }

        // Stops a second concurrent request while one is running and stops paging after the last
        // page; ERROR, NOT_LOADED and PARTIALLY_DONE continue.
        if (loadState == LoadState.IN_PROGRESS || loadState == LoadState.DONE) {
            return;
        }

        // Set before the request starts so repeated retry callbacks are ignored until this one
        // completes or fails.
        loadState = LoadState.IN_PROGRESS;

        // The full-screen loading view is shown only when nothing is on screen yet, so further
        // pages keep the list visible.
        if (isResultsEmpty()){
            showLoading();
        }

        // Each request takes the next number, and its callbacks compare it with requestCount to
        // discard stale responses.
        int tempRequestCount = ++requestCount;

        //loading method in encounter mode used for results of the encounter
        if (encounterMode) {
                // Encounter requests always send the current result items as their cursor, whether
                // or not the aggregate feature flag is set.
                loadEncounterResults(encounterContext,resultItems.toArray(new TestResultItem[resultItems.size()]),
                        new OnWebServiceCompleteListener<TestResultsResponse>() {
                            @Override
                            public void onWebServiceComplete(TestResultsResponse testResultsResponse) {
                                onResultsLoaded(testResultsResponse, tempRequestCount);
                            }
                        }, new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException e) {
                                showLoadError();
                            }
                        });
        } else if (!shouldLoadAggregate()) {
            //old loading method in patient mode using continuation tokens
            loadPatientResultsFromUrl(getPatientContext(), continuationToken,
                    new OnWebServiceCompleteListener<TestResultsResponse>() {
                        @Override
                        public void onWebServiceComplete(TestResultsResponse testResultsResponse) {
                            onResultsLoaded(testResultsResponse, tempRequestCount);
                        }
                    }, new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            showLoadError();
                        }
                    });
        } else {
            //aggregate loading in patient mode from all organizations
            loadPatientResults(getPatientContext(), resultItems.toArray(new TestResultItem[resultItems.size()]),
                    new OnWebServiceCompleteListener<TestResultsResponse>() {
                        @Override
                        public void onWebServiceComplete(TestResultsResponse testResultsResponse) {
                            onResultsLoaded(testResultsResponse, tempRequestCount);
                        }
                    }, new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            showLoadError();
                        }
                    });
        }

    }

    //load results by appending the continuation token to the service url
    private void loadPatientResultsFromUrl(PatientContext patientContext, String continuationToken,
                                           OnWebServiceCompleteListener<TestResultsResponse> completeListener,
                                           OnWebServiceErrorListener errorListener) {
        IWebService<TestResultsResponse> service = TestResultsServiceProvider.get().getTestResultsPage(patientContext)
                .setCompleteListener(completeListener)
                .setErrorListener(errorListener);
        if (service instanceof WebService) {
            // A blank token is sent as the literal text "(null)"; otherwise the token is appended
            // as-is, e.g. "xyz" is added to the end of the service URL.
            String urlExtension = StringUtils.isNullOrWhiteSpace(continuationToken) ? "(null)" : continuationToken;
            // The URL is extended only when the service is a WebService, since only that type
            // exposes getUrl.
            service.setUrl(((WebService)service).getUrl() + urlExtension);
        }
        service.run();
    }

    private void loadPatientResults(final PatientContext PatientContext,
                                    TestResultItem[] resultItems,
                                    final OnWebServiceCompleteListener<TestResultsResponse> completeListener,
                                    final OnWebServiceErrorListener errorListener) {
        // Requests one page at a time; further pages come from later calls that send the returned
        // result items back.
        final boolean onlyLoadFirstPage = true;
        final WebService visitTestResultsWebService = (WebService) TestResultsServiceProvider.get()
                .getPatientTestResults(PatientContext, resultItems, onlyLoadFirstPage, true);
        // The current items are sent as nextLabMaps so each organization returns the results that
        // follow them; an empty array asks for the first page.
        visitTestResultsWebService.addParameter("nextLabMaps", resultItems)
                .addParameter("showExternal", true)
                .setCompleteListener(new OnWebServiceCompleteListener<TestResultsResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultsResponse response) {
                        // The failed organizations and the refreshable-link flag come from the
                        // service, not the response, so they are copied onto the response before
                        // it is passed on.
                        response.setFailedOrgs(visitTestResultsWebService.getFailedOrganizations());
                        response.setHasRefreshableOrganizationLink(visitTestResultsWebService.hasRefreshableOrganizationLink());
                        completeListener.onWebServiceComplete(response);
                    }
                })
                .setErrorListener(errorListener)
                .run();
    }

    private void loadEncounterResults(EncounterContext encounterContext,
                                      TestResultItem[] resultItems,
                                      final OnWebServiceCompleteListener<TestResultsResponse> completeListener,
                                      OnWebServiceErrorListener errorListener) {
        final boolean onlyLoadFirstPage = true;
        IPEEncounter encounter = encounterContext.getEncounter();
        // Both identifiers stay null when the encounter context has no encounter, and they are
        // passed to the provider and as parameters as they are.
        String csn = null;
        String uci = null;
        if (encounter != null) {
            csn = encounter.getIdentifier();
            uci = encounter.getUniversalIdentifier();
        }
        final WebService visitTestResultsWebService = (WebService) TestResultsServiceProvider.get()
                .getEncounterTestResults(encounterContext, resultItems, true, csn, uci, onlyLoadFirstPage);
        // Besides the paging items, the encounter identifiers are sent so the results are limited
        // to that encounter.
        visitTestResultsWebService.addParameter("NowEncounterCSN", csn)
                .addParameter("NowEncounterUCI", uci)
                .addParameter("nextLabMaps", resultItems)
                .addParameter("showExternal", true)
                .setCompleteListener(new OnWebServiceCompleteListener<TestResultsResponse>() {
                    @Override
                    public void onWebServiceComplete(TestResultsResponse response) {
                        // Only the failed organizations are copied here; the refreshable-link flag
                        // is not needed, since onResultsLoaded checks it only in patient mode.
                        response.setFailedOrgs(visitTestResultsWebService.getFailedOrganizations());
                        completeListener.onWebServiceComplete(response);
                    }
                })
                .setErrorListener(errorListener)
                .run();
    }

    //compare a list of failed orgs with the result items we are working on, this calculates how many visible
    //orgs were failed to retrieve
    private List<PEOrganizationInfo> filterUnlinkedOrganizations(List<PEOrganizationInfo> failedOrganizations) {
        List<PEOrganizationInfo> unlinkedOrgs = new ArrayList<>();
        // Null or empty input gives an empty list, so no error banner is shown.
        if (failedOrganizations == null || failedOrganizations.size() == 0) {
            return unlinkedOrgs;
        }
        //if the resultItems is empty, just return the empty list now
        if (resultItems.size() == 0) {
            // With no result items, for example in token mode where resultItems is always empty,
            // no failed organization is reported.
            return unlinkedOrgs;
        }
        HashSet<String> linkedOrgIds = new HashSet<>();
        // Organization IDs of complete items are collected so their failures can be ignored.
        for (TestResultItem resultItem : resultItems) {
            if (resultItem.isComplete()) {
                linkedOrgIds.add(resultItem.getOrganization().getOrganizationID());
            }
        }

        //keep the failed orgs whose result items are not complete
        for (PEOrganizationInfo orgInfo : failedOrganizations) {
            // Example: items A complete and B incomplete with failures for A and B return only B.
            if (!linkedOrgIds.contains(orgInfo.getOrganizationID())) {
                unlinkedOrgs.add(orgInfo);
            }
        }
        return unlinkedOrgs;
    }

}
