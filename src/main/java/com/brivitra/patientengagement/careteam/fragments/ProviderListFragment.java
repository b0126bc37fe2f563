/*
 * Shows a patient's providers in a RecyclerView, either the care team or the providers of one
 * encounter, depending on encounterSpecific. bindViewModel gets a LiveData of ProviderListModel
 * from a ProviderListViewModel scoped to the activity, and this fragment observes it. The filter
 * and sort state lives inside that model. Each control handler (inline checkboxes and spinner, or
 * the options menu when the layout has no menu container) changes the model in place and calls
 * onChanged, which redraws the list, the empty view, the controls and the error banner. A switcher
 * fragment can flip between the two modes, and each flip reloads through bindViewModel.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.adapter.ProviderListAdapter;
import com.brivitra.patientengagement.careteam.provider.CareTeamMember;
import com.brivitra.patientengagement.careteam.provider.CareTeamProvider;
import com.brivitra.patientengagement.careteam.provider.CareTeamSortable;
import com.brivitra.patientengagement.careteam.provider.EncounterProviderItem;
import com.brivitra.patientengagement.careteam.provider.EncounterProviderWrapper;
import com.brivitra.patientengagement.careteam.provider.ProviderListModel;
import com.brivitra.patientengagement.careteam.provider.ProviderListViewModel;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.List;

/**
 * This Fragment is responsible for showing a list of providers
 */
public class ProviderListFragment extends Fragment implements Observer<ProviderListModel>, ProviderListViewModel.UpdateStatusListener, IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener, View.OnClickListener, H2GErrorBannerView.IH2GErrorBannerListener, AdapterView.OnItemSelectedListener, ProviderDetailFragment.DetailFragmentListener {
    /**
     * Read from the arguments in onCreate, and left null if any of the three argument keys is
     * missing. Most setup steps skip their work when it is null. When it is an EncounterContext,
     * the switcher and drilldown navigation are enabled.
     */
    private PatientContext patientContext;
    private RecyclerView recyclerView;
    private ProviderListAdapter adapter;
    /**
     * Assigned only in bindViewModel. onChanged and onSwitchContext read the error list from it,
     * so they need bindViewModel to have run first.
     */
    private ProviderListViewModel viewModel;
    private IComponentHost componentHost;
    /**
     * Chooses which loader bindViewModel calls, where updateTitle gets its title, and whether the
     * error banner may be shown. onSwitchContext can flip it after creation.
     */
    private boolean encounterSpecific;
    private View switcherContainer;
    private View loadingView;
    private String activityTitle;
    private H2GErrorBannerView errorBanner;
    /**
     * When the inflated layout has this container, the inline spinner and checkboxes are used.
     * When it is null, onCreateOptionsMenu builds an overflow filter menu instead.
     */
    private View menuContainer;
    private View emptyListView;
    /**
     * Loaded in onCreateView, registered in each onResume and unregistered in each onPause.
     */
    private PETutorialUIModel tutorialModel;

    /**
     * These four controls are looked up again on every bindFilterControls call and stay null until
     * the first call finds them.
     */
    private CheckBox inactiveMembersCheckBox;
    private AppCompatSpinner sortSpinner;
    private CheckBox hiddenProvidersCheckBox;
    private TextView spinnerLabel;
    /**
     * The handlers read its current value, change it in place, then call onChanged themselves
     * rather than waiting for the LiveData to emit. It is null until bindViewModel runs, and every
     * handler returns early in that case.
     */
    private LiveData<ProviderListModel> filterState;

    /**
     * Creates a new instance of the provider list fragment.
     * @param patientContext The patient context to use.
     * @param encounterSpecific True if we're showing a list of encounter providers, False if we're showing the care team.
     * @param activityTitle The title of this activity. This is displayed in the UI only when encounterSpecific is true.
     * @return An initialized and ready to use fragment.
     */
    public static ProviderListFragment newInstance(PatientContext patientContext, boolean encounterSpecific, String activityTitle){
        // Values go into the arguments Bundle so the fragment can be recreated by the system and
        // still read them back in onCreate.
        ProviderListFragment listFragment = new ProviderListFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putBoolean(KEY_IS_ENCOUNTER_SPECIFIC, encounterSpecific);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        listFragment.setArguments(args);
        return listFragment;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three keys must be present. Otherwise the fields keep their defaults: a null
        // context, false and a null title.
        if(getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT) && getArguments().containsKey(KEY_IS_ENCOUNTER_SPECIFIC) && getArguments().containsKey(KEY_ACTIVITY_TITLE)){
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            encounterSpecific = getArguments().getBoolean(KEY_IS_ENCOUNTER_SPECIFIC);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
        // A host is required. The fragment fails fast here rather than later at navigation or
        // title calls.
        if(findComponentHost() == null){
            throw new IllegalStateException("ProviderListFragment requires a component host");
        }else{
            componentHost = findComponentHost();
        }
        // Needed for onCreateOptionsMenu to be called at all. That method only adds items when
        // menuContainer is null.
        setHasOptionsMenu(true);
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_careteam_providerlist_fragment, container, false);
        loadingView = view.findViewById(R.id.wp_careteam_providerlist_loadingview);
        emptyListView = view.findViewById(R.id.wp_careteam_providerlist_emptylist_textview);
        errorBanner = view.findViewById(R.id.wp_careteam_h2g_banner);
        switcherContainer = view.findViewById(R.id.wp_careteam_providerlist_switchercontainerview);
        menuContainer = view.findViewById(R.id.wp_careteam_providerlist_menucontainerview);
        // On first creation filterState is still null, so this only finds the controls and returns
        // before changing them. When the view is rebuilt with an existing filterState, it restores
        // their state.
        bindFilterControls();
        errorBanner.setBannerText(getResources().getString(R.string.wp_careteam_retrieval_error_banner_text));
        // The banner stays hidden until onChanged sees errors from the view model.
        errorBanner.setVisibility(View.GONE);
        errorBanner.setListener(this);
        // Without a patient context or an attached Context, recyclerView and adapter stay null.
        // Later handlers check for that and skip their list work.
        if(patientContext != null && getContext() != null) {
            recyclerView = view.findViewById(R.id.wp_careteam_providerlist_recyclerview);
            recyclerView.setHasFixedSize(true);
            // The layout manager comes from the inflated layout. Only a GridLayoutManager gets the
            // dynamic column count below.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            adapter = new ProviderListAdapter(patientContext, this, layoutManager, getContext());
            recyclerView.setAdapter(adapter);
            if(layoutManager instanceof GridLayoutManager){
                final GridLayoutManager grid = (GridLayoutManager) layoutManager;
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int oldWidth = oldRight - oldLeft;
                        int newWidth = right - left;
                        // Height-only layout changes return here, so the sample measurement runs
                        // only when the width changes.
                        if(oldWidth == newWidth){
                            return; //We didn't actually change widths.
                        }else{
                            // A throwaway item is measured with UNSPECIFIED specs to get its
                            // natural width, which is used as the width of one column.
                            View viewSample = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.wp_careteam_providerlist_item, recyclerView, false);
                            viewSample.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            int viewWidth = viewSample.getMeasuredWidth();
                            //Number of items per row: the width without the outer margins, divided by the width of one
                            //sample item plus twice the sum of R.dimen.wp_general_margin and R.dimen.wp_general_margin_half.
                            double numberOfItemsInARow = (((double)newWidth)-getResources().getDimension(R.dimen.wp_general_margin)*2)/(((double)viewWidth)+(getResources().getDimension(R.dimen.wp_general_margin)+getResources().getDimension(R.dimen.wp_general_margin_half))*2);
                            // For example, with newWidth 1080, margins 16 and 8 and a sample width
                            // of 300: (1080 − 32) / (300 + 48) ≈ 3.01, which is truncated to 3.
                            // Any result below 1 is raised to 1 so the grid always has a column.
                            numberOfItemsInARow = Math.max((int)numberOfItemsInARow, 1);
                            // Span count and rebinding change only when the column count actually
                            // changes, so repeated equal-width passes cost nothing.
                            if((int)numberOfItemsInARow != grid.getSpanCount()){
                                grid.setSpanCount((int)numberOfItemsInARow);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
            // The organization's branded background colour is applied to both the root view and
            // the list, so the two match.
            if(patientContext.getOrganization() != null) {
                int backgroundColor = patientContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
                view.setBackgroundColor(backgroundColor);
                recyclerView.setBackgroundColor(backgroundColor);
            }
        }
        // The tutorial is loaded even when patientContext is null; that null is passed through as
        // is.
        tutorialModel = PETutorialController.loadTutorialFromJsonRes(getContext(), R.raw.care_team_tutorial, patientContext);
        return view;
    }

    /** {@inheritDoc} */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // attachSwitcher runs first because it may align encounterSpecific with the switcher's
        // current context through onSwitchContext. bindViewModel then loads the list that matches
        // that mode.
        attachSwitcher();
        bindViewModel();
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The overflow filter menu is only used when the layout has no inline filter container.
        if(menuContainer == null) {
            MenuItem filterMenu = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);
            // The item is reused when it already exists, so calls caused by invalidateOptionsMenu
            // do not inflate a duplicate.
            if(filterMenu == null){
                inflater.inflate(R.menu.wp_careteam_providerlist_filter_menu, menu);
                filterMenu = menu.findItem(R.id.wp_careteam_providerlist_filter_menu);
            }
            updateFilterMenu(filterMenu);
            IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
            UiUtil.applyThemeToMenuItems(getContext(), menu, theme);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The event is consumed without action until a model exists, so early taps do not fall
        // through to super.
        if(filterState == null){
            return true;
        }
        final ProviderListModel model = filterState.getValue();
        if(model == null || getContext() == null){
            return true;
        }
        // Menu items do not toggle themselves, so the checked state is flipped here. The model's
        // filterApplied flag follows it, and the list redraws only when the flag actually changes.
        if(item.getItemId() == R.id.wp_careteam_providerlist_filter_menu_showinactive_item){
            item.setChecked(!item.isChecked());
            if(model.isFilterApplied() != item.isChecked()) {
                model.setFilterApplied(item.isChecked());
                onChanged(model);
            }
            return true;
        }if(item.getItemId() == R.id.wp_careteam_providerlist_filter_menu_showhidden_item){
            item.setChecked(!item.isChecked());
            if(model.isSortReversed() != item.isChecked()){
                model.setSortReversed(item.isChecked());
                if (getView() != null) {
                    getView().announceForAccessibility(getString(item.isChecked() ? R.string.wp_care_team_checkbox_checked_accessibility : R.string.wp_care_team_checkbox_not_checked_accessibility));
                }
                onChanged(model);
            }
            return true;
        }else{
            // Any other id is matched against the sort option ids. updateFilterMenu uses those
            // same ids for its sort items. An id that matches no option falls through to super.
            List<ProviderListModel.SortOption> options = model.getSortOptions(getContext());
            for(ProviderListModel.SortOption option : options){
                if(item.getItemId() == option.getId()){
                    item.setChecked(true);
                    // Options are compared by id. Choosing the sort that is already active does
                    // not redraw the list.
                    if(model.getSortOption().getId() != option.getId()) {
                        model.setSortOption(option);
                        onChanged(model);
                    }
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public void onChanged(ProviderListModel providerListModel) {
        // Runs both as the LiveData observer and as a direct call from every filter handler. A
        // null model shows the empty view.
        if(adapter != null) {
            adapter.setModel(providerListModel);
        }
        if(emptyListView != null){
            emptyListView.setVisibility(providerListModel != null && providerListModel.hasItems() ? View.GONE : View.VISIBLE);
        }
        // Invalidating the menu makes the system call onCreateOptionsMenu again, so
        // updateFilterMenu rebuilds the overflow items from the new model state.
        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        bindFilterControls();
        if(loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // The banner shows only in care-team mode when the view model reports errors. Encounter
        // mode always hides it.
        if(viewModel.getH2GErrors() != null && viewModel.getH2GErrors().size() > 0 && !encounterSpecific){
            errorBanner.setVisibility(View.VISIBLE);
        }else{
            errorBanner.setVisibility(View.GONE);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume.
        PETutorialController.unregisterTutorial(tutorialModel);
        if (getContext() != null) {
            // A local broadcast with a fixed action is sent each time the fragment pauses, so any
            // receivers registered for that action get notified.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("epic.mychart.android.library.utilities.CARE_TEAM_WIDGET_NEED_RELOADED"));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on each resume, so it follows the current encounterSpecific
        // value.
        updateTitle();
        setHasOptionsMenu(true);
        PETutorialController.registerTutorial(tutorialModel, this);
    }

    /** {@inheritDoc} */
    @Override
    public void onSwitchContext(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        // Only the Encounter value selects encounter mode; every other switcher value selects the
        // care team.
        boolean newContext = switcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;
        if (newContext != encounterSpecific) {
            encounterSpecific = newContext;
            // A fresh adapter clears the previous mode's rows while the reload runs. The existing
            // layout manager is reused.
            if (patientContext != null && recyclerView != null && getContext() != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                adapter = new ProviderListAdapter(patientContext, this, layoutManager, getContext());
                recyclerView.setAdapter(adapter);
            }
            updateTitle();
            bindViewModel();
        }
        // In care-team mode this only ever shows the banner. Hiding it there is left to onChanged.
        if (encounterSpecific) {
            errorBanner.setVisibility(View.GONE);
        } else if (viewModel.getH2GErrors() != null && viewModel.getH2GErrors().size() > 0) {
            errorBanner.setVisibility(View.VISIBLE);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onProviderStatusUpdated() {
        // The current model is refreshed in place and redrawn, then a success toast confirms the
        // status change.
        if(filterState == null) {
            return;
        }
        final ProviderListModel model = filterState.getValue();
        if(model == null) {
            return;
        }
        model.refresh();
        onChanged(model);
        Toast.makeText(getContext(), R.string.wp_care_team_success_update_provider_status, Toast.LENGTH_SHORT).show();
    }

    /** {@inheritDoc} */
    @Override
    public void onProvidersLoadFailed(WebServiceFailedException e) {
        // On failure the empty view replaces the loading view. The host gets the first chance to
        // handle the error, and the generic toast appears only if there is no host or the host
        // reports it did not handle the error.
        if(emptyListView != null){
            emptyListView.setVisibility(View.VISIBLE);
        }
        if(loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if((componentHost == null || !componentHost.handleWebServiceTaskFailed(e)) && getContext() != null){
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onProviderStatusUpdateFailed() {
        if(getContext() != null) {
            ToastUtil.makeErrorText(getContext(), R.string.wp_care_team_error_update_provider_status, Toast.LENGTH_SHORT).show();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        // The two checkboxes reach this method because bindFilterControls registers this fragment
        // as their listener. Any other view is treated as a list item.
        if(view.getId() == R.id.wp_careteam_inactive_members_checkbox){
            toggleInactiveProviders((CheckBox)view);
            return;
        }else if(view.getId() == R.id.wp_careteam_hidden_providers_checkbox){
            toggleHiddenProviders((CheckBox)view);
            return;
        }
        if(recyclerView != null && adapter != null && componentHost != null) {
            // The clicked view's layout position is used as an index into the adapter's items. A
            // position at or past the end is ignored.
            int itemPosition = recyclerView.getChildLayoutPosition(view);
            List<Object> careTeamMembers = adapter.getItems();
            if(itemPosition < careTeamMembers.size()) {
                Object careTeamMember = careTeamMembers.get(itemPosition);
                // Items that are not CareTeamSortable cannot be opened, so the click is ignored.
                if(!(careTeamMember instanceof CareTeamSortable)){
                    return;
                }
                CareTeamSortable sortable = (CareTeamSortable) careTeamMember;
                // This check runs before the provider check, so in an encounter context an item
                // that matches both opens the drilldown rather than the detail dialog.
                if(sortable instanceof CareTeamMember && patientContext instanceof EncounterContext){
                    CareTeamMember member = (CareTeamMember) sortable;
                    Fragment drilldown;
                    // Encounter provider items are wrapped and drill down by item. Other members
                    // drill down by provider id and name.
                    if(sortable instanceof EncounterProviderItem){
                        EncounterProviderItem encounterProvider = (EncounterProviderItem) member;
                        drilldown = ProviderDrilldownFragment.forEncounterProvider((EncounterContext)patientContext, new EncounterProviderWrapper(encounterProvider), member.getDrilldownOption());
                    }else{
                        drilldown = ProviderDrilldownFragment.forProvider((EncounterContext)patientContext, member.getProviderID(), member.getName(), member.getDrilldownOption());
                    }
                    componentHost.launchComponentFragment(drilldown, NavigationType.DRILLDOWN);
                    return;
                }
                if(sortable instanceof CareTeamProvider && patientContext != null && getFragmentManager() != null){
                    // The hidden-provider flag is passed to the detail dialog. It defaults to
                    // false when there is no model yet.
                    boolean includeOptOut = filterState != null && filterState.getValue() != null ? filterState.getValue().hasHiddenProviders() : false;
                    Fragment detailFragment = ProviderDetailFragment.newInstance(patientContext, (CareTeamProvider) sortable, includeOptOut);
                    // The target fragment lets the detail dialog call back into this fragment
                    // through its DetailFragmentListener.
                    detailFragment.setTargetFragment(this, 0);

                    ((DialogFragment)detailFragment).show(getFragmentManager(), "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment#providerDetailFragment");
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onSelectedH2GErrorBanner() {
        // The popup gets the view model's current error list. It is shown only when a fragment
        // manager is available.
        final DialogFragment fragment = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class).getH2gErrorPopup(viewModel.getH2GErrors(), getString(R.string.wp_careteam_retrieval_error_popup_title));
        FragmentManager manager = getFragmentManager();
        if(manager != null) {
            fragment.show(manager, "h2g_popup");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDismissH2GErrorBanner() {
        // Dismissal only hides the banner, and the next onChanged shows it again if errors remain.
        errorBanner.setVisibility(View.GONE);
    }

    /** {@inheritDoc} */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View selectedElement, int position, long id) {
        // The spinner position is used as an index into the model's sort options. Both checks
        // return early until a model and an attached Context exist.
        if(filterState == null || getContext() == null){
            return;
        }
        final ProviderListModel model = filterState.getValue();
        if(model == null) {
            return;
        }
        List<ProviderListModel.SortOption> options = model.getSortOptions(getContext());
        //Check that we're not selecting something outside our range
        if(position < options.size()) {
            ProviderListModel.SortOption option = options.get(position);
            // Options are compared by id, so a selection matching the current sort does nothing.
            // Selections made again during a rebind therefore do not redraw the list.
            if (model.getSortOption().getId() != option.getId()) {
                model.setSortOption(option);
                onChanged(model);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        //This is required by the interface, but we don't care.
    }

    /**
     * The checkbox is bound to the model's sortReversed flag. Its content description is refreshed
     * from its label, and the list redraws only when the flag changes.
     */
    private void toggleHiddenProviders(CheckBox selectedElement){
        if(filterState == null){
            return;
        }
        final ProviderListModel model = filterState.getValue();
        if(model == null || getContext() == null){
            return;
        }
        selectedElement.setContentDescription(selectedElement.getText());
        if(model.isSortReversed() != selectedElement.isChecked()) {
            model.setSortReversed(selectedElement.isChecked());
            onChanged(model);
        }
    }

    /**
     * The checkbox is bound to the model's filterApplied flag, and the list redraws only when the
     * flag changes.
     */
    private void toggleInactiveProviders(CheckBox selectedElement){
        if(filterState == null){
            return;
        }
        final ProviderListModel model = filterState.getValue();
        if(model == null || getContext() == null){
            return;
        }
        if(model.isFilterApplied() != selectedElement.isChecked()) {
            model.setFilterApplied(selectedElement.isChecked());
            onChanged(model);
        }
    }

    /**
     * Shows the loading state, loads the list for the current mode and subscribes to it. Nothing
     * happens unless an activity, a Context and a patient context are all present.
     */
    private void bindViewModel(){
        if(getActivity() != null && getContext() != null && patientContext != null) {
            if(emptyListView != null) {
                emptyListView.setVisibility(View.GONE);
            }
            if(loadingView != null){
                loadingView.setVisibility(View.VISIBLE);
            }
            // The spinner is disabled and dimmed to half opacity while loading. bindFilterControls
            // restores full opacity once a model arrives.
            if(menuContainer != null && sortSpinner != null && spinnerLabel != null){
                sortSpinner.setEnabled(false);
                sortSpinner.setAlpha(.5f);
                spinnerLabel.setAlpha(.5f);
            }
            if(inactiveMembersCheckBox != null){
                // INVISIBLE rather than GONE keeps the checkbox's space, so the control row does
                // not jump when it reappears.
                inactiveMembersCheckBox.setVisibility(View.INVISIBLE);
            }
            if(hiddenProvidersCheckBox != null){
                hiddenProvidersCheckBox.setVisibility(View.INVISIBLE);
            }
            // Scoping to the activity means the same view model instance is shared with other
            // fragments of the activity and survives configuration changes.
            viewModel = ViewModelProviders.of(getActivity()).get(ProviderListViewModel.class);
            // The encounter loader needs an EncounterContext. With any other context the care team
            // loads, even when encounterSpecific is true.
            if(encounterSpecific && patientContext instanceof EncounterContext) {
                filterState = viewModel.loadEncounterProviders(getContext(), (EncounterContext) patientContext, this);
            }else{
                filterState = viewModel.loadCareTeam(getContext(), patientContext, this);
            }

            // A value that is already loaded is drawn at once instead of waiting for the observer.
            final ProviderListModel model = filterState.getValue();
            if(model != null) {
                onChanged(model);
            }
            // The observer is bound to this fragment's lifecycle, so updates arrive only while it
            // is active.
            filterState.observe(this, this);
        }
    }

    private void updateTitle(){
        // Encounter mode shows the title passed to newInstance; care-team mode uses a string
        // resource. The host's title is preferred over the activity's.
        String title = encounterSpecific ? activityTitle : getString(R.string.wp_care_team_activity_title);
        if(componentHost != null){
            componentHost.setComponentTitle(title);
        }else if(getActivity() != null){
            getActivity().setTitle(title);
        }
    }

    /**
     * Rebuilds the inline filter row from the current model. It needs the container and all four
     * controls, and stops early while there is no model. showView records whether any control
     * became visible, and the whole row is hidden when none did.
     */
    private void bindFilterControls(){
        if(menuContainer != null && getContext() != null) {
            sortSpinner = menuContainer.findViewById(R.id.wp_careteam_filter_spinner);
            spinnerLabel = menuContainer.findViewById(R.id.wp_careteam_filter_spinner_label);
            inactiveMembersCheckBox = menuContainer.findViewById(R.id.wp_careteam_inactive_members_checkbox);
            hiddenProvidersCheckBox = menuContainer.findViewById(R.id.wp_careteam_hidden_providers_checkbox);
            if(sortSpinner != null && spinnerLabel != null && inactiveMembersCheckBox != null && hiddenProvidersCheckBox != null){
                if(filterState == null){
                    return;
                }
                final ProviderListModel model = filterState.getValue();
                if(model == null) {
                    return;
                }
                boolean showView = false;
                // The inactive checkbox appears only when the model has inactive providers. Its
                // checked state follows filterApplied.
                if(model.hasInactiveProviders()){
                    inactiveMembersCheckBox.setOnClickListener(this);
                    inactiveMembersCheckBox.setChecked(model.isFilterApplied());
                    inactiveMembersCheckBox.setVisibility(View.VISIBLE);
                    inactiveMembersCheckBox.setEnabled(true);
                    inactiveMembersCheckBox.setAlpha(1);
                    showView = true;
                    // A resource flag forces right-to-left text direction on the checkbox for
                    // right-to-left layouts.
                    if (getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                        inactiveMembersCheckBox.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }
                }else {
                    inactiveMembersCheckBox.setVisibility(View.INVISIBLE);
                }
                if(model.hasHiddenProviders()){
                    hiddenProvidersCheckBox.setOnClickListener(this);
                    // The hidden checkbox appears only when the model has hidden providers. Its
                    // checked state follows sortReversed.
                    hiddenProvidersCheckBox.setChecked(model.isSortReversed());
                    hiddenProvidersCheckBox.setVisibility(View.VISIBLE);
                    hiddenProvidersCheckBox.setEnabled(true);
                    hiddenProvidersCheckBox.setAlpha(1);
                    showView = true;
                    if (getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                        hiddenProvidersCheckBox.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }
                }else{
                    hiddenProvidersCheckBox.setVisibility(View.INVISIBLE);
                }
                List<ProviderListModel.SortOption> options = model.getSortOptions(getContext());
                if(!options.isEmpty()) {
                    List<String> sortToName = model.getSortOptionNames(getContext());
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
                            (getContext(), R.layout.wp_careteam_spinner_item, sortToName);
                    spinnerArrayAdapter.setDropDownViewResource(R.layout.wp_careteam_spinner_dropdown_item);
                    ProviderListModel.SortOption currentSortOption = model.getSortOption();

                    // The most-recently-visited option is removed from both the adapter and the
                    // list when the model does not allow it. The break right after the remove
                    // stops the for-each, so it never continues over the changed list.
                    for (ProviderListModel.SortOption option : options) {
                        if (option.getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item && !model.canSortByMostRecentlyVisited()) {
                            spinnerArrayAdapter.remove(option.getName());
                            options.remove(option);
                            break;
                        }
                    }

                    sortSpinner.setAdapter(spinnerArrayAdapter);
                    sortSpinner.setOnItemSelectedListener(this);

                    // The spinner is set to the index whose id matches the current sort. If no id
                    // matches, the spinner keeps its default selection.
                    for(int i = 0; i < options.size(); i++){
                        if(options.get(i).getId() == currentSortOption.getId()){
                            sortSpinner.setSelection(i);
                        }
                    }

                    //Enable the sort spinner
                    sortSpinner.setVisibility(View.VISIBLE);
                    sortSpinner.setEnabled(true);
                    sortSpinner.setAlpha(1);
                    // The content description joins the sort-by label with the selected item's
                    // text, so screen readers announce the current sort.
                    sortSpinner.setContentDescription(getContext().getResources().getString(R.string.wp_care_team_sorting_sort_by_label)+" "+sortSpinner.getSelectedItem());
                    spinnerLabel.setAlpha(1);
                    menuContainer.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.VISIBLE);
                    showView = true;
                } else {
                    //Remove the sort spinner
                    sortSpinner.setVisibility(View.GONE);
                    // With no sort options, both the spinner and its label are removed from the
                    // layout.
                    menuContainer.findViewById(R.id.wp_careteam_filter_spinner_label).setVisibility(View.GONE);
                }


                if(!showView){
                    //We have no filters at all!
                    menuContainer.setVisibility(View.GONE);
                }else{
                    menuContainer.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    private void updateFilterMenu(MenuItem filterMenu){
        if(filterMenu == null){
            return;
        }
        // The menu is disabled first, so it stays disabled on every early return below.
        filterMenu.setEnabled(false);
        if(filterState == null){
            return;
        }
        final ProviderListModel model = filterState.getValue();
        if(model == null) {
            return;
        }
        if(filterState != null){
            SubMenu menu = filterMenu.getSubMenu();
            boolean enabledFilters = false;

            //Update the filter for non-active staff (if present), or hide it otherwise
            MenuItem showPastProviders = menu.findItem(R.id.wp_careteam_providerlist_filter_menu_showinactive_item);
            if(model.hasInactiveProviders()){
                showPastProviders.setVisible(true);
                showPastProviders.setChecked(model.isFilterApplied());
                enabledFilters = true;
            }else{
                showPastProviders.setVisible(false);
            }

            //Update the filter for excluded providers (if present), or hide it otherwise
            MenuItem showExcludedProviders = menu.findItem(R.id.wp_careteam_providerlist_filter_menu_showhidden_item);
            if(model.hasHiddenProviders()){
                showExcludedProviders.setVisible(true);
                showExcludedProviders.setChecked(model.isSortReversed());
                enabledFilters = true;
            }else{
                showExcludedProviders.setVisible(false);
            }

            //Get the sort options
            List<ProviderListModel.SortOption> options = null;
            if(getContext() != null) {
                 options = model.getSortOptions(getContext());
            }

            //Get the item for the sort by
            MenuItem sortBy = menu.findItem(R.id.wp_careteam_providerlist_filter_menu_sortby_item);
            //Remove any old sortby items
            menu.removeGroup(R.id.wp_careteam_providerlist_filter_menu_sortby_group);
            if(options != null && !options.isEmpty()){
                //Show the sort by
                sortBy.setVisible(true);
                enabledFilters = true;
                //Setup the new item
                ProviderListModel.SortOption selectedOption = model.getSortOption();
                // Each sort item uses its option's id as its menu item id, which
                // onOptionsItemSelected relies on. The removal is followed at once by a break, so
                // the for-each is not continued over the changed list.
                for(ProviderListModel.SortOption option : options){
                    if(option.getId() == R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item && !model.canSortByMostRecentlyVisited()){
                        options.remove(option);
                        break;
                    }
                    MenuItem item = menu.add(R.id.wp_careteam_providerlist_filter_menu_sortby_group, option.getId(), 0, option.getName());
                    if(option.getId() == selectedOption.getId()){
                        item.setChecked(true);
                    }
                }
                // Making the group exclusive-checkable gives the sort items radio-button
                // behaviour.
                menu.setGroupCheckable(R.id.wp_careteam_providerlist_filter_menu_sortby_group, true, true);
            }else{
                //Hide the sort by
                sortBy.setVisible(false);
            }
            // The menu is enabled only if at least one filter or the sort entry became visible.
            filterMenu.setEnabled(enabledFilters);
        }
    }

    private void attachSwitcher(){
        // Only an EncounterContext can switch modes. For any other context, or when the API or the
        // switcher fragment is missing, the container is hidden.
        if(!(patientContext instanceof EncounterContext)){
            switcherContainer.setVisibility(View.GONE);
            return;
        }
        EncounterContext switcherContext = (EncounterContext)patientContext;
        IMyChartNowComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if(api == null){
            switcherContainer.setVisibility(View.GONE);
            return;
        }
        // A fixed key string is passed along with the encounter context.
        IMyChartNowComponentAPI.IMyChartNowSwitcher switcherFragment = api.getMyChartNowSwitcherFragment(switcherContext, "WB_CARETEAM");
        if(switcherFragment == null){
            switcherContainer.setVisibility(View.GONE);
            return;
        }
        // True when the switcher's context and encounterSpecific disagree. For example, if the
        // switcher is on Encounter but the fragment was created with false, onSwitchContext flips
        // the mode to encounter and reloads.
        if(switcherFragment.getCurrentContext() == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter && !encounterSpecific
            || switcherFragment.getCurrentContext() != IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter && encounterSpecific){
            onSwitchContext(switcherFragment.getCurrentContext());
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace, rather than add, means attaching again after the view is rebuilt does not stack
        // a second switcher.
        transaction.replace(R.id.wp_careteam_providerlist_switchercontainerview, switcherFragment.getFragment());
        transaction.commit();
    }

    /**
     * The parent fragment is checked before the hosting Context. The result is null when neither
     * implements IComponentHost.
     */
    private IComponentHost findComponentHost(){
        IComponentHost composedParentFragment = null;
        if(getParentFragment() instanceof IComponentHost){
            composedParentFragment = (IComponentHost)getParentFragment();
        }else if(getContext() instanceof IComponentHost){
            composedParentFragment = (IComponentHost)getContext();
        }
        return composedParentFragment;
    }
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_ACTIVITY_TITLE";
    private static final String KEY_IS_ENCOUNTER_SPECIFIC = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_IS_ENCOUNTER_SPECIFIC";
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.ProviderListFragment.KEY_PATIENT_CONTEXT";
}
