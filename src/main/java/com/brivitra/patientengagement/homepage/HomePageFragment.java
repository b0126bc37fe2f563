package com.brivitra.patientengagement.homepage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener;
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingView;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.covidonboarding.CovidOnboardingFragment;
import com.brivitra.patientengagement.homepage.covidonboarding.OnboardingFeedPage;
import com.brivitra.patientengagement.homepage.covidonboarding.OnboardingMenuPage;
import com.brivitra.patientengagement.homepage.covidonboarding.OnboardingProxiesPage;
import com.brivitra.patientengagement.homepage.covidonboarding.OnboardingWelcomePage;
import com.brivitra.patientengagement.homepage.header.HeaderListener;
import com.brivitra.patientengagement.homepage.header.HeaderScrimView;
import com.brivitra.patientengagement.homepage.header.HeaderView;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.feedmodel.FeedItemGroup;
import com.brivitra.patientengagement.homepage.itemfeed.feedmodel.FeedLiveModel;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.MyChartNowFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MyChartNowFeedItem;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkListener;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinksView;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;
import com.brivitra.patientengagement.homepage.menuscreen.MenuCloseListener;
import com.brivitra.patientengagement.homepage.menuscreen.MenuFeature;
import com.brivitra.patientengagement.homepage.menuscreen.MenuSearchView;
import com.brivitra.patientengagement.homepage.splashscreen.ProxySplashScreenView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Home page fragment. Hosts the header, the quick links, the feed and the menu view,
 * as well as the onboarding and proxy splash screen overlays.
 */

public class HomePageFragment extends Fragment implements
        FeedView.FeedViewListener,
        HeaderListener,
        QuickLinkListener,
        MenuCloseListener,
        IComponentFragment, ProxySplashScreenView.ProxySplashListener, IOnboardingListener {

    private IComponentHost componentHost;

    private static final String ARG_USER_CONTEXT = "HomePageFragment_UserContext";
    private static final String ARG_OVERLAY = "HomePageFragment_Overlay";
    private static final String SAVED_OVERLAY_HANDLED = "HomePageFragment_Overlay_Handle";
    private static final String SAVED_PERSON = "HomePageFragment_Saved_Person";
    private static final String ARG_PRESET_PERSON = "HomePageFragment_PRESET_PERSON_ID";

    public static Fragment newInstance(UserContext userContext, IHomePageComponentAPI.HomepageOverlayType overlay, IPEPerson preSelectPerson) {
        HomePageFragment fragment = new HomePageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_USER_CONTEXT, userContext);
        bundle.putInt(ARG_OVERLAY, overlay.getId());
        if(preSelectPerson != null){
            bundle.putString(ARG_PRESET_PERSON, preSelectPerson.getIdentifier());
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    private FrameLayout rootLayout; //Root layout holds the main content, scrim background, and proxy-splash view layout.
    private FrameLayout contentLayout; //Content layout holds all visible elements (excluding proxy-splash) including the swipe and menu layers.
    private HeaderView headerView;
    private FeedView feedView;
    private QuickLinksView quickLinksView;
    private FrameLayout quickLinkContainer; // Hidden while an overlay is shown.

    private FrameLayout menuContent; //Frame layout where menu control and quick link menu control responsible for displaying selected menu.
    private MenuSearchView menuControl; //Control containing search functionality and menus.
    private FrameLayout blurHolder; //Frame layout where the blur view is held.
    private HeaderScrimView blurView; //The blur view that shows the background of the menu page view when opened.

    private boolean insetsApplied;

    private boolean reopenPending;
    private boolean menuOpen; //Boolean tied to when the menu view is visible to the user.

    private IPEPerson currentPerson; //Currently selected person
    private float slideOffset; //Current offset of the swipe view.

    private FeedLiveModel feedViewModel;
    private MenusLiveModel menusLiveModel;
    private Observer<Map<String, MenuItem[]>> menuObserver; //Observer of persons menu information.

    private ProxySplashScreenView proxySplashView;
    private OnboardingView onboardingView;
    private boolean overlayShown;
    private boolean covidAccessAllowed;

    private BroadcastReceiver personChangeReceiver;

    //==========
    // Life Cycle Methods
    //==========

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IComponentHost) {
            // keep track of component host - used to launch new pages
            componentHost = (IComponentHost) context;

            // clear toolbar title
            componentHost.setComponentTitle("");
            // Disable popup interruptions for home page overlay
            componentHost.setAllowPopUpInterruptions(false);
        }
        else {
            throw new IllegalStateException("MainViewFragment requires a component host");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        if (personChangeReceiver != null) {
            broadcastManager.unregisterReceiver(personChangeReceiver);
            personChangeReceiver = null;
        }
    }

    @Override
    public void onRetainedConfigurationChange() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // A partially authenticated session skips all setup, leaving feedViewModel null;
        // setUpViews checks for that and returns early.
        if((applicationComponentAPI != null) && !applicationComponentAPI.isFullyAuthenticated()){
            return;
        }
        IPEPerson overlayUser = null;
        //Restore the overlay state and the previously selected person
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_OVERLAY_HANDLED)) {
            overlayShown = savedInstanceState.getBoolean(SAVED_OVERLAY_HANDLED);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_OVERLAY_HANDLED)) {
            String identifier = savedInstanceState.getString(SAVED_PERSON);
            for (IPEPerson p : getUserContext().getPersonList()) {
                if (p.getIdentifier().equals(identifier)) {
                    overlayUser = p;
                    break;
                }
            }
        }

        menuObserver = createMenusObserver();

        feedViewModel = ViewModelProviders.of(getActivity()).get(FeedLiveModel.class);
        // The activity-scoped view model is shared with other fragments; observing with this
        // fragment as owner ends delivery when the fragment is destroyed.
        feedViewModel.getFeed(getActivity(), getUserContext()).observe(this, this::onFeedItemsChanged);

        menusLiveModel = ViewModelProviders.of(getActivity()).get(MenusLiveModel.class);
        menusLiveModel.getMenus(getContext(), getUserContext());
        menusLiveModel.getQuickLinkMenus(getContext(), getUserContext()).observe(this, menuObserver);

        // Person choice order: the person restored from saved state, then the preset person (only
        // for a first showing with no overlay), then the stored person, then the first person in
        // the list, which must not be empty.
        if(overlayUser != null){
            setCurrentPerson(overlayUser);
        } else {
            if(!overlayShown && getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.NONE && getPresetPerson() != null) {
                setCurrentPerson(getPresetPerson());
            } else {
                IPEPerson savedPerson = SavedPersonHelper.getSavedPerson(getUserContext());
                if(savedPerson != null){
                    setCurrentPerson(savedPerson);
                } else {
                    setCurrentPerson(getUserContext().getPersonList().get(0));
                }
            }
        }

        // A personal preferences update re-applies the current person to refresh the header and
        // menus, then invalidates the feed. It is unregistered in onDestroy.
        personChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPersonChanged(currentPerson);
                ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class).notifyFeedInvalidated(context);
            }
        };

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(personChangeReceiver, new IntentFilter("personalPreferencesUpdated"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (FrameLayout)inflater.inflate(R.layout.wp_hmp_main, container, false);
        contentLayout = (FrameLayout)rootLayout.findViewById(R.id.wp_content);
        feedView = (FeedView)rootLayout.findViewById(R.id.wp_feed);
        quickLinksView = (QuickLinksView)rootLayout.findViewById(R.id.wp_quicklinks);
        quickLinkContainer = (FrameLayout)rootLayout.findViewById(R.id.wp_quicklink_container);
        headerView = (HeaderView)rootLayout.findViewById(R.id.wp_header);
        menuContent = (FrameLayout)rootLayout.findViewById(R.id.wp_menu_content);
        blurHolder = (FrameLayout)rootLayout.findViewById(R.id.wp_blur_holder);

        // The root stays hidden until the first insets arrive, because the layout metrics depend
        // on them.
        rootLayout.setVisibility(View.INVISIBLE);

        rootLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                HomeLayoutUtil.applyInsets(insets);

                // Views are set up only on the first inset pass; later passes only reapply metrics
                // and the bottom margin.
                if (!insetsApplied) {
                    insetsApplied = true;

                    rootLayout.setVisibility(View.VISIBLE);

                    setUpViews(); //setup views only after inset information is applied.
                }

                // Need to setup views to the scene. We need to know inset information before doing any metric stuff, and then
                // it is better to keep everything in the setup view function for organization purposes.
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

                applyLayoutMetrics(dm);

                // Offset menu content by the bottom inset.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)menuContent.getLayoutParams();
                // Keeps the menu above the navigation bar on every inset change.
                layoutParams.bottomMargin = insets.getSystemWindowInsetBottom();
                menuContent.setLayoutParams(layoutParams);

                if (proxySplashView != null) {
                    proxySplashView.updateLayout(); //In case to resolve any incorrect layout adjustments.
                }

                return insets;
            }
        });
        // The host's content may take the window insets for itself; then the root is given the
        // window's insets once it is attached.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!insetsApplied && rootLayout.getRootWindowInsets() != null) {
                    rootLayout.dispatchApplyWindowInsets(rootLayout.getRootWindowInsets());
                }
            }
        });
        if(getActivity() != null && getActivity().getWindow() != null){
            getActivity().getWindow().setSharedElementReenterTransition(getActivity().getWindow().getSharedElementExitTransition().clone());
        }
        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_OVERLAY_HANDLED, overlayShown);
        // currentPerson is null here when the session was not fully authenticated in onCreate.
        if (currentPerson != null) {
            outState.putString(SAVED_PERSON, currentPerson.getIdentifier());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapply the layout metrics and refresh the feed once its layout has changed (i.e. orientation change).
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        HomeLayoutUtil.applyDisplayMetrics(dm);
        applyLayoutMetrics(dm);

        // The refresh waits for the next layout pass so the feed repositions with its new size;
        // the handled flag and removal make it run once.
        feedView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            /**
             * Makes sure the refresh only runs once.
             */
            boolean handled = false;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!handled) {
                    handled = true;
                    feedView.refreshPosition();
                    feedView.refreshLayout();

                }
                feedView.removeOnLayoutChangeListener(this);
            }
        });

        // An open menu is closed on configuration change because its layout was built for the old
        // metrics.
        onMenuCloseRequested();

        headerView.refreshLayout();
        if (proxySplashView != null) {
            proxySplashView.updateLayout();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (componentHost != null) {
            componentHost.setToolBarVisibility(false);
        }
    }

    private void applyLayoutMetrics(DisplayMetrics dm) {
        // Example: a 1080 px wide screen gives 540 px plus the header offset from HomeLayoutUtil.
        int headerDistance = (dm.widthPixels / 2) + HomeLayoutUtil.getHeaderDistanceOffset(getContext());

        int quickLinksBuffer = HomeLayoutUtil.getQuickLinksBuffer(getContext());
        quickLinksView.setLayoutMetrics(
                headerView.getExpandedHeight() + HomeLayoutUtil.getQuickLinksMargin(getContext()) * 2,
                headerDistance,
                quickLinksBuffer
        );
        // Re-applies the current offset so the quick links and header take on the new metrics at
        // once.
        onSlideOffsetChanged(slideOffset);
    }

    //==========
    // Custom Logic
    //==========

    /**
     * Sets the current person to be viewed
     * @param person Person to be set.
     */
    public void setCurrentPerson(IPEPerson person) {
        // The application is asked to switch person only on a real change between two known
        // persons; the first assignment from onCreate does not switch.
        if (currentPerson != null && person != null) {
            if (!currentPerson.getIdentifier().equals(person.getIdentifier())) {
                ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class)
                        .switchCurrentPerson(getContext(), person);
            }
        }
        currentPerson = person;

        List<IPEPerson> personList= getUserContext().getPersonList();
        feedViewModel.selectPerson(person, personList);
    }

    /**
     * Callback used when the menu view should be closed.
     */
    @Override
    public void onMenuCloseRequested() {
        closeMenu(true, true);
    }

    /**
     * Callback where the person was changed; updates the header and quick link views.
     * @param person Person selected
     */
    @Override
    public void onPersonChanged(IPEPerson person) {
        onPersonSelected(person);
        headerView.updateSelectedPerson(person);

        //If menu is open and a new person is selected, clear search text and update menu to match new person.
        quickLinksView.setSelectedPerson(person);
        if (menuControl != null) {
            menuControl.resetSearch();
        }
    }

    /**
     * Sets the selected person as the current person.
     * @param person person selected.
     */
    @Override
    public void onPersonSelected(IPEPerson person) {
        setCurrentPerson(person);
    }

    @Override
    public void onFeedFocused(FeedView feedView) {
        headerView.announcePatientImage();
    }

    /**
     * Handles when the user presses the back button
     * @return true if back button was intercepted.
     */
    @Override
    public boolean handleBackNavigation() {
        // Back handling order: open menu, header selection, onboarding pages, then sending the
        // task to the back unless the app is self-submitted.
        if (menuOpen) {
            onMenuCloseRequested();
            return true;
        }
        if (headerView.consumeBackNavigation()) {
            return true;
        }
        if (onboardingView != null && onboardingView.handleBackButton()) {
            return true;
        }
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null && !applicationComponentAPI.isSelfSubmittedApp()) {
            getActivity().moveTaskToBack(true);
            return true;
        }
        return false;
    }

    /**
     * Applies the current slide offset to the quick links and header views.
     * @param alpha Real-number value of the offset.
     */
    @Override
    public void onSlideOffsetChanged(float alpha) {
        // While the menu is open at full offset, slide updates are ignored so the menu's blurred
        // background keeps matching the fully expanded layout.
        if (menuOpen && slideOffset == 1) {
            return;
        }
        slideOffset = alpha;
        quickLinksView.setSlideOffset(alpha);
        headerView.setSlideOffset(alpha);

        // The blur is only created once per visible blur view: it is captured when the offset
        // first reaches 1 and the view is still hidden from openMenu.
        if (slideOffset >= 1 && blurView != null) {
            if (blurView.getVisibility() == View.INVISIBLE) {
                blurView.setVisibility(View.VISIBLE);
                blurView.blur(getContentView(), 20f, Color.argb(175, 250, 250, 250));
            }
        }
    }

    /**
     * Returns the main content view.
     * @return View
     */
    @Override
    public View getContentView() {
        return contentLayout;
    }

    /**
     * Hides the feed view.
     */
    @Override
    public void onSlideStarted() {
        feedView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the feed view again and reopens the menu if that is pending.
     */
    @Override
    public void onSlideFinished() {
        feedView.setVisibility(View.VISIBLE);
        // A menu that was open when the slide began is reopened here instead of reactivating the
        // quick links.
        if (reopenPending) {
            reopenPending = false;
            openMenu(true);
        } else {
            quickLinksView.setActive(true);
            updateCovidQuickAccess();
            // The header's quick link strip fades in over 200 ms only when the slide settled fully
            // collapsed.
            if (slideOffset == 0) {
                ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(headerView.quickLinkView, "alpha", 0f, 1f);
                alphaAnim.setDuration(200);
                alphaAnim.start();
            }
        }
    }

    /**
     * Included to satisfy an interface requirement.
     */
    @Override
    public void onQuickLinksCollapsed() {

    }

    /**
     * Called when the quick links view is fully expanded.
     */
    @Override
    public void onQuickLinksExpanded() {
        quickLinksView.setSelectedPerson(currentPerson);
        showMyChartNowIfNeeded();
    }

    /**
     * Offsets the feed view.
     * @param offset offset to apply
     */
    @Override
    public void setFeedExpandedOffset(float offset) {
        feedView.setFullyExpandedOffset((int) offset);
    }

    @Override
    public boolean prepareForSlide() {
        // Returning false refuses the slide while menus are still loading or the feed is not
        // ready, so the swipe cannot reveal empty content.
        if (menusLiveModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING || !feedView.getReadyForDisplay()) {
            return false;
        }
        if (menuOpen) {
            // Closing without discarding the control lets onSlideFinished reopen the same menu
            // with openMenu(true) once the slide ends.
            reopenPending = true;
            closeMenu(false, false);
        }
        quickLinksView.setActive(false);

        return true;
    }


    //==========
    // Helpers
    //==========

    /**
     * Registers that the onboarding pages have been viewed in the user's shared preferences file
     * @param onboardingVersion version code that the onboarding pages have been viewed for.
     */
    private void saveOnboardingComplete(String onboardingVersion) {
        SharedPreferences sharedPreferences =getContext().getApplicationContext().getSharedPreferences("isOnboardingComplete", 0);
        SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
        sharedEditor.putString("isOnboardingComplete", onboardingVersion);
        sharedEditor.apply();
    }

    /**
     * Registers if the user has viewed Covid Onboarding pages in infection control
     * @param onboardingVersion version code that the onboarding pages have been viewed for
     */
    private void saveCovidOnboardingComplete(String onboardingVersion) {
        // Track if COVID-19 quick access onboarding has ever been complete
        IMyChartRefComponentAPI myChartRef = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRef != null) {
            myChartRef.setDeviceStoredString("HPCovidQuickAccessOnboardingComplete", onboardingVersion, false);
        }
    }

    /**
     * Checks the user's shared preferences file if the device has seen the onboarding pages.
     * @return true if onboarding is suppressed or the device has already completed both the onboarding and the covid onboarding pages. False otherwise.
     */
    private static boolean isOnboardingComplete(Context applicationContext, UserContext userContext){
        // Suppressed onboarding counts as complete, so no onboarding overlay appears under
        // USE_DEFAULT_LOGIC.
        if(userContext.getOrganization().shouldSuppressHomepageOnboarding(applicationContext)){
            return true;
        }
        Context context = applicationContext.getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("isOnboardingComplete", 0);
        String storedVersion = sharedPreferences.getString("isOnboardingComplete", "");
        // Covid onboarding check
        if (storedVersion.isEmpty() || !isCovidOnboardingComplete(applicationContext, userContext )) {
            return false;
        }
        return true;
    }

    /**
     * if the covid onboarding pages have been displayed to the user
     * @param applicationContext application context
     * @return if the covid onboarding pages have been displayed to the user
     */
    private static boolean isCovidOnboardingComplete(Context applicationContext, UserContext userContext){
        if(userContext.getOrganization().shouldSuppressHomepageOnboarding(applicationContext)){
            return true;
        }
        IMyChartRefComponentAPI myChartRef = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRef != null) {
            String savedValue = myChartRef.getDeviceStoredString("HPCovidQuickAccessOnboardingComplete", false);
            // A stored non-empty string means the COVID pages were seen; without the MyChartRef
            // component they count as seen.
            return !StringUtils.isNullOrWhiteSpace(savedValue);
        }
        return true;
    }

    /**
     * Reloads the quick link menus if needed and notifies listeners that the feed needs to be refreshed.
     */
    private void refreshFeed(Context context) {
        // Menus that did not load successfully are requested again, and the feed is held back
        // until they arrive.
        if (menusLiveModel.getLoadingStatus() != LiveModel.LoadingStatus.SUCCESS) {
            feedView.setReadyForDisplay(false);
            menusLiveModel.getQuickLinkMenus(getContext(), getUserContext(), true);
        }
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        homePageComponentAPI.notifyFeedInvalidated(context);
    }

    private List<Fragment> createOnboardingFragments(OnboardingView onboardingView) {
        List<Fragment> fragments = new ArrayList<>();

        // Covid onboarding check
        IInfectionControlComponentAPI infectionControlComponentAPI =
                ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        if(infectionControlComponentAPI != null){
            if(getUserContext() != null) {
                // Also sets covidAccessAllowed, which onboardingDismissed later reads to decide
                // whether to store the COVID flag.
                covidAccessAllowed = infectionControlComponentAPI.canAnyPatientAccessCovidStatusAndHealthWallet(getUserContext());
            }
        }

        Context context = getContext().getApplicationContext();

        SharedPreferences sharedPreferences = context.getSharedPreferences("isOnboardingComplete", 0);
        String isOnboardingComplete = sharedPreferences.getString("isOnboardingComplete", "");
        // Any stored value, whatever the version string, counts as completed.
        boolean completedThisVersion = !isOnboardingComplete.equals("");
        //only show onboarding if its completion has not been stored yet
        if (!completedThisVersion){
            OnboardingPageFragment onboardingFragment;
            onboardingFragment = OnboardingWelcomePage.newInstance(getUserContext(), false, false);
            onboardingFragment.setListener(onboardingView);
            onboardingFragment.setComponentHost(componentHost);
            fragments.add(onboardingFragment);

            onboardingFragment = OnboardingMenuPage.newInstance(getUserContext(), true, false);
            onboardingFragment.setListener(onboardingView);
            onboardingFragment.setComponentHost(componentHost);
            fragments.add(onboardingFragment);

            // The last flag marks this as the final page only when no proxies page and no COVID
            // page follow it.
            onboardingFragment = OnboardingFeedPage.newInstance(getUserContext(), true, !getUserContext().hasProxySubjects() && !covidAccessAllowed);
            onboardingFragment.setListener(onboardingView);
            onboardingFragment.setComponentHost(componentHost);
            fragments.add(onboardingFragment);

            if (getUserContext().hasProxySubjects()) {
                onboardingFragment = OnboardingProxiesPage.newInstance(getUserContext(), true, !covidAccessAllowed);
                onboardingFragment.setListener(onboardingView);
                onboardingFragment.setComponentHost(componentHost);
                fragments.add(onboardingFragment);
            }

        }
        
        // Covid onboarding: only shows for users with infection control access
        if (covidAccessAllowed) {
            // When general onboarding was already done, the COVID page is shown alone and the
            // first flag is false.
            OnboardingPageFragment covidFragment = CovidOnboardingFragment.newInstance(getUserContext(), !completedThisVersion, true);
            covidFragment.setListener(onboardingView);
            covidFragment.setComponentHost(componentHost);
            fragments.add(covidFragment); //add covid page at end of list
        }
        
        return fragments;
    }

    private void onFeedItemsChanged(List<FeedItemGroup> feedItemGroups) {
        // While an overlay is pending, MyChart Now is not shown; onOverlayDismissed runs that
        // check through triggerPopUpIfAllowed.
        if (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.NONE || overlayShown) {
            showMyChartNowIfNeeded();
        }
    }

    /**
     * If there are any myChartNow cells in the feed for the new current patient, we show the myChartNow fullscreen and return true. otherwise, return false.
     */
    private boolean showMyChartNowIfNeeded() {
        if (!(currentPerson instanceof IPEPatient)) {
            return false;
        }
        IPEPatient currentPatient = (IPEPatient) currentPerson;
        // Get the feed of the new current person.
        List<FeedItemGroup> feedItemGroups = feedViewModel.getFeed(getActivity(), getUserContext()).getValue();
        if (feedItemGroups == null){
            return false;
        }
        MyChartNowFeedItem myChartNowFeedItem = null;
        for(FeedItemGroup feedItemGroup: feedItemGroups){
            // Only groups for the current person are searched; the inner break exits only that
            // group's item loop, so a later matching group's item wins.
            if(!Objects.equals(feedItemGroup.getPerson(getUserContext()), currentPerson)) {
                continue;
            }
            for (FeedItem feedItem: feedItemGroup.getItems()) {
                if (feedItem instanceof MyChartNowFeedItem) {
                    myChartNowFeedItem = (MyChartNowFeedItem) feedItem;
                    break;
                }
            }
        }
        // Make sure this feed has a myChartNow cell.
        if (myChartNowFeedItem == null) {
            return false;
        }
        // Save the context ID to let myChartNow fullscreen setup itself.
        currentPatient.setNowContextId(myChartNowFeedItem.getNowContextId());
        // Only show the fullscreen myChartNow page automatically if it has not been shown for the current patient yet.
        IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowAPI != null && !myChartNowAPI.getMyChartNowHasShownForCurrPatient()) {
            // show the fullscreen myChartNow page.
            launchDeepLink(getContext(), currentPerson, "epichttp://MyChartNow/Home", null);
            return true;
        }
        return false;
    }

    /**
     * Load all view controllers and bind to respective live models.
     */
    private void setUpViews() {
        if (feedViewModel == null) {
            return;
        }

        //Grab display metrics.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        HomeLayoutUtil.applyDisplayMetrics(dm);

        //Setup header view
        headerView.setHeaderListener(this);
        headerView.setQuickLinksListener(this);
        headerView.bindUser(getUserContext(), currentPerson);
        headerView.setMenu(menusLiveModel);

        //Prep size of quicklinks view
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) quickLinksView.getLayoutParams();
        // Twice the longer screen side leaves the quick links view room to slide in either
        // orientation.
        layoutParams.height = Math.max(dm.widthPixels, dm.heightPixels) * 2;
        quickLinksView.setLayoutParams(layoutParams);

        //Setup quicklinks view
        quickLinksView.bindMenus(this.getContext(), getUserContext(), menusLiveModel);
        quickLinksView.setSelectedPerson(currentPerson);
        quickLinksView.setQuickLinksListener(this);
        if(currentPerson != null && getQuickLinkMenuMap() != null){
            quickLinksView.setActive(true);
        }

        //Apply initial quicklinks metrics.
        int headerDistance = (dm.widthPixels / 2) + HomeLayoutUtil.getHeaderDistanceOffset(getContext());
        int quickLinksBuffer = HomeLayoutUtil.getQuickLinksBuffer(getContext());
        quickLinksView.setLayoutMetrics(headerView.getExpandedHeight() + HomeLayoutUtil.getQuickLinksMargin(getContext()) * 2, headerDistance, quickLinksBuffer);

        //Setup feed view
        feedView.setUp(getActivity(), getUserContext(), getExpandedOffset(), headerView.getExpandedHeight() + HomeLayoutUtil.getQuickLinksMargin(getContext()), feedViewModel, this);
        updateFeedReadiness();

        if (AccessibilityUtil.isTalkBackEnabled(getActivity())) {
            rootLayout.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_welcome,
                    getUserContext().getUser().getNickname(getContext(), true), getUserContext().getOrganization().getMyChartBrandName()));
        }
        rootLayout.setBackgroundColor(getUserContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        // overlayShown makes the overlay run once, including across recreation, since it is saved
        // in the instance state.
        if (getOverlayType() != IHomePageComponentAPI.HomepageOverlayType.NONE && !overlayShown) {
            if (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.ONBOARDING_SCREEN || (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC && !isOnboardingComplete(getContext(), getUserContext()))) {
                onboardingView = (OnboardingView) LayoutInflater.from(getContext()).inflate(R.layout.wp_core_onboarding_activity, null);
                //Onboarding fragments
                List<Fragment> fragments = createOnboardingFragments(onboardingView);
                //Display the onboarding flow to the user if there are any fragments to be displayed.
                //Otherwise, move forward with opening the proper view.
                if (fragments.size() > 0) {
                    rootLayout.addView(onboardingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    onboardingView.setAdapterFragmentList(fragments);
                    onboardingView.setUpView(getUserContext(),this);
                    onboardingView.enableSkipButton(getString(R.string.wp_homepage_accessibility_onboarding_skip));
                    int horizontalPadding = (int) getResources().getDimension(R.dimen.wp_general_padding);
                    int verticalPaddingTop = HomeLayoutUtil.getHeaderTopPadding(getContext());
                    int verticalPaddingBottom = (int) getResources().getDimension(R.dimen.wp_general_padding_half);
                    onboardingView.setHeaderPadding(horizontalPadding, verticalPaddingTop, horizontalPadding, verticalPaddingBottom);
                    if(AccessibilityUtil.isTalkBackEnabled(getContext())) {
                        onboardingView.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_onboarding_announcement));
                    }
                    headerView.setVisibility(View.INVISIBLE);
                    quickLinkContainer.setVisibility(View.INVISIBLE);
                    feedView.setVisibility(View.INVISIBLE);
                    // Returning here leaves overlayShown false, so the feed stays not ready and
                    // pop-ups wait until onOverlayDismissed.
                    return;
                }
            }

            // Under default logic the proxy splash shows only for proxy users with no stored
            // person selection.
            if (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.PROXY_SPLASH_SCREEN || (getOverlayType() == IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC && getUserContext().hasProxySubjects() && SavedPersonHelper.getSavedPerson(getUserContext()) == null)) {
                proxySplashView = (ProxySplashScreenView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen, null);
                rootLayout.addView(proxySplashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                proxySplashView.setUp(getUserContext(), this);
                headerView.setVisibility(View.INVISIBLE);
                quickLinkContainer.setVisibility(View.INVISIBLE);
                feedView.setVisibility(View.INVISIBLE);
                return;
            }
        }
        // With no overlay, the feed can show and pop-ups may run right away.
        overlayShown = true;
        updateFeedReadiness();
        triggerPopUpIfAllowed();
    }

    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey(ARG_USER_CONTEXT)) {
            return (UserContext) getArguments().getParcelable(ARG_USER_CONTEXT);
        }
        return null;
    }

    private IHomePageComponentAPI.HomepageOverlayType getOverlayType() {
        if (getArguments() != null && getArguments().containsKey(ARG_OVERLAY)) {
            return IHomePageComponentAPI.HomepageOverlayType.fromId(getArguments().getInt(ARG_OVERLAY));
        }
        return IHomePageComponentAPI.HomepageOverlayType.NONE;
    }

    private IPEPerson getPresetPerson(){
        if(getArguments()!= null && getArguments().containsKey(ARG_PRESET_PERSON)){
            String identifier = getArguments().getString(ARG_PRESET_PERSON);
            for(IPEPerson person : getUserContext().getPersonList()){
                if(person.getIdentifier().equals(identifier)){
                    return person;
                }
            }
        }
        return null;
    }

    /**
     * @return Returns the top offset at which the content of the quick links view should be positioned,
     * used by the feed to determine initial position.
     */
    private int getExpandedOffset() {
        return HomeLayoutUtil.getQuickLinksBuffer(getContext())
                + HomeLayoutUtil.getQuickLinksMargin(getContext());
    }

    /**
     * Gets the live model observer of when the menu information has been retrieved. Assigns action
     * listeners based on the results.
     * @return Observer action listener
     */
    private Observer<Map<String, MenuItem[]>> createMenusObserver() {
        return new Observer<Map<String, MenuItem[]>>() {
            @Override
            public void onChanged(Map<String, MenuItem[]> menuMapList) {
                //If a request error occurs, display the feed right away.
                if (menusLiveModel._loadingStatus == LiveModel.LoadingStatus.FAILURE) {
                    feedViewModel.onMenusLoadFailed();
                    // If we encounter an error in obtaining the menus, the feed is ready for interaction.
                    feedView.setFullyExpandedOffset(headerView.getExpandedHeight() + HomeLayoutUtil.getQuickLinksMargin(getContext()));
                    feedView.setReadyForDisplay(true);
                } else {
                    quickLinksView.setActive(true);
                    quickLinksView.bindMenus(getContext(), getUserContext(), menusLiveModel);
                    updateFeedReadiness();
                    // COVID quick access depends on the hide list that is only read after a
                    // successful load.
                    if (menusLiveModel._loadingStatus == LiveModel.LoadingStatus.SUCCESS) {
                        updateCovidQuickAccess();
                    }
                }
            }
        };
    }

    private void updateCovidQuickAccess() {
        headerView.setCovidQuickAccessVisible(isCovidQuickAccessAllowed() && !isCovidQuickAccessHidden());
    }

    /**
     * Update if the feed is ready or not based of essential factors.
     */
    private void updateFeedReadiness() {
        // The feed is ready only when a person is set, quick link menus are loaded, and no overlay
        // is pending.
        feedView.setReadyForDisplay(currentPerson != null && getQuickLinkMenuMap() != null && overlayShown);
    }

    /**
     * Checks if the current patient can view COVID-19 status and has the COVIDHEALTHWALLET security point.
     * @return true or false depending on evaluations above
     */
    private boolean isCovidQuickAccessAllowed() {
        IInfectionControlComponentAPI infectionControlComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);

        if (currentPerson == null || infectionControlComponentAPI == null || getUserContext() == null || !(currentPerson instanceof IPEPatient)) {
            return false;
        }
        PatientContext patientContext = ContextProvider.get().getContext(getUserContext().getOrganization(), getUserContext().getUser(), (IPEPatient) currentPerson);
        if(patientContext == null){
            return false;
        }
        boolean hasCovidCapabilities = infectionControlComponentAPI.hasAccessForCovidStatus(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        //If this patient can view COVID-19 documents and they have the COVIDHEALTHWALLET security point, then they should be allowed to do COVID-19 quick access.
        boolean hasCovidSecurityPoint = patientContext.getPatient().hasSecurityPoint("COVIDHEALTHWALLET");
        return hasCovidCapabilities && hasCovidSecurityPoint;
    }

    /**
     * Check to see this this current patient is wanting to hide the covid quick access button from
     * their view.
     * @return true or false depending on evaluations above.
     */
    private boolean isCovidQuickAccessHidden() {
        // The hide list holds person identifiers; an empty or missing list means nothing is
        // hidden.
        if(currentPerson != null &&
                menusLiveModel._loadingStatus == LiveModel.LoadingStatus.SUCCESS &&
                menusLiveModel.getPersonsHideCovidQuickAccess() != null &&
                menusLiveModel.getPersonsHideCovidQuickAccess().size() != 0 ){
            return menusLiveModel.getPersonsHideCovidQuickAccess().contains(currentPerson.getIdentifier());
        }
        return false;
    }

    /**
     * Gets the menus of all persons, if they have been loaded.
     * @return Map of key:person identifier, value:menu groups
     */
    private Map<String, MenuGroup[]> getPersonMenus() {
        if(menusLiveModel != null
            && menusLiveModel.getMenus(getContext(), getUserContext()) != null
            && menusLiveModel.getMenus(getContext(), getUserContext()).getValue() != null
            && menusLiveModel.getMenus(getContext(), getUserContext()).getValue().size() > 0
        ){
            return menusLiveModel.getMenus(getContext(), getUserContext()).getValue();
        }
        return null;
    }

    /**
     * Gets the quick link menus of all persons, if they have been loaded.
     * @return Map of key:person identifier, value:quicklink menu list
     */
    private Map<String, MenuItem[]> getQuickLinkMenuMap(){
        if(menusLiveModel != null
                && menusLiveModel.getQuickLinkMenus(getContext(), getUserContext()) != null
                && menusLiveModel.getQuickLinkMenus(getContext(), getUserContext()).getValue() != null
                && menusLiveModel.getQuickLinkMenus(getContext(), getUserContext()).getValue().size() > 0
        ){
            return menusLiveModel.getQuickLinkMenus(getContext(), getUserContext()).getValue();
        }
        return null;
    }

    /**
     * Opens the menu view. First checks to make sure that all mandatory elements are loaded before opening.
     * @param force whether to open even while the header selection is open.
     */
    private void openMenu(boolean force) {
        // A forced open, as from onSlideFinished, ignores an open header selection.
        if (headerView.isSelectionOpen() && !force) {
            return;
        }

        if (menuOpen || currentPerson == null || getPersonMenus() == null) {
            return;
        }

        // The cached menu control is reused only while it belongs to the current person;
        // identifiers are compared ignoring case.
        if (menuControl == null
                || !menuControl.getSelectedPerson().getIdentifier().equalsIgnoreCase(currentPerson.getIdentifier()) ) {
            MenuGroup[] menuGroups = null;
            Map<String, MenuGroup[]> menus = menusLiveModel.getMenus(getContext(), getUserContext()).getValue();
            if(menus.containsKey(currentPerson.getIdentifier())){
                menuGroups = menus.get(currentPerson.getIdentifier());
            }
            // A person without menus gets an empty menu rather than none.
            if (menuGroups == null) {
                menuGroups = new MenuGroup[]{};
            }
            String menuTitle = "";
            Map<String, String> menuTitles = menusLiveModel.getMenuTitles();
            if(menuTitles != null && menuTitles.containsKey(currentPerson.getIdentifier())){
                menuTitle = menuTitles.get(currentPerson.getIdentifier());
                menuTitle = StringUtils.removeHtml(menuTitle);
            }
            menuControl = new MenuSearchView(this.getContext(), getUserContext(), currentPerson, menuGroups, menuTitle, this);
        }

        feedView.resetPreview(); //Ensure feed is not zoomed in/blurred: this prevents the quicklinks view to go on the same level as the zoomed in feed preview.

        blurView = new HeaderScrimView(getContext()); //Create blur view used to be the background of the menu view.
        // Index 0 puts the blur behind anything else in the blur holder.
        blurHolder.addView(blurView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        //Tapping the background closes the menu.
        blurView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuCloseRequested();
            }
        });

        //This view is essentially used to hold the background. No focus should be needed.
        blurView.setFocusable(false);
        blurView.setFocusableInTouchMode(false);

        blurView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Below full offset the blur stays hidden; onSlideOffsetChanged draws it once the offset
        // reaches 1.
        if (slideOffset >= 1) {
            blurView.blur(getContentView(), 20f, Color.argb(175, 250, 250, 250));
        } else {
            blurView.setVisibility(View.INVISIBLE);
        }

        quickLinksView.setActive(false);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)menuContent.getLayoutParams();
        layoutParams.topMargin = (HomeLayoutUtil.isMenuBelowHeader())? getExpandedOffset(): 0;
        menuContent.setLayoutParams(layoutParams);

        menuContent.addView(menuControl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        menuOpen = true;
        feedView.setVisibility(View.INVISIBLE);
        headerView.disableAccessibilityFocus();
        menuControl.onShown();
    }

    /**
     * Closes the menu view.
     * @param resetMenu whether to discard the menu control.
     * @param updatePresentationImage whether to reactivate the quick links view.
     */
    private void closeMenu(boolean resetMenu, boolean updatePresentationImage) {
        if (!menuOpen) {
            return;
        }
        // menuOpen is cleared before the null check so a missing control still leaves the fragment
        // in the closed state.
        menuOpen = false;
        if (menuControl == null) {
            return;
        }

        //Manually close out the keyboard just in case.
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }


        menuContent.removeView(menuControl);
        if (resetMenu) { //Completely reset control.
            menuControl = null;
        }

        if(updatePresentationImage) {
            quickLinksView.setActive(true);
        }

        if (blurView != null) {
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(blurView, "alpha", 1f, 0f);
            alphaAnim.setDuration(200);
            alphaAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // blurView may have been replaced by a reopened menu before the fade ends;
                    // this releases whichever view the field then holds.
                    if (blurView != null) {
                        blurView.release();
                        blurHolder.removeView(blurView);
                    }
                    blurView = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            alphaAnim.start();
        }
        feedView.setVisibility(View.VISIBLE);
        feedView.onMenuClosed();

        headerView.enableAccessibilityFocus();

        if (AccessibilityUtil.isTalkBackEnabled(getActivity())) {
            feedView.refreshPosition();
            rootLayout.announceForAccessibility(getResources().getString(R.string.wp_homepage_accessibility_closed_menu));
        }
    }

    //==========
    // Events
    //==========

    /**
     * Called when a feature is clicked in the feed view, the quick links or the menu.
     * @param context  context
     * @param person   person to query for
     * @param clicked  clicked item
     */
    @Override
    public void onFeatureClicked(Context context, IPEPerson person, MenuFeature clicked) {
        if(clicked instanceof FeedActionButtonsControl.RefreshFeature) { // refresh button clicked
            refreshFeed(context);
            return;
        }
        // The menu feature opens the menu instead of launching, and the rest of the launch path is
        // skipped.
        if (clicked.getLaunchUri().equalsIgnoreCase(HomePageManager.getMenuFeature(getContext()).getLaunchUri())) {
            openMenu(false);
            return;
        }
        if (menuControl != null) {
            menuControl.onFeatureLaunched();
        }
        if (clicked.getLaunchUri().equalsIgnoreCase(HomePageManager.getLogoutFeature(getContext()).getLaunchUri())) {
            IApplicationComponentAPI iApplicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (iApplicationComponentAPI != null) {
                iApplicationComponentAPI.logout(getContext());
            }
            return;
        }
        if(clicked.getLaunchUri().equalsIgnoreCase(HomePageManager.getSwitchOrgFeature(getContext()).getLaunchUri())) {
            IApplicationComponentAPI iApplicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (iApplicationComponentAPI != null) {
                iApplicationComponentAPI.switchOrg(getContext());
            }
            return;
        }
        // MyChart Now fullscreen is tried first; if the component or fragment is missing, the
        // click falls back to a deep link.
        if ((getUserContext() != null) && (person instanceof IPEPatient) && (clicked instanceof MyChartNowFeedCell.MyChartNowFeature)) {
            PatientContext patientContext = ContextProvider.get().getContext(getUserContext().getOrganization(), getUserContext().getUser(), (IPEPatient) person);
            MyChartNowFeedCell.MyChartNowFeature myChartNowQuicklink = (MyChartNowFeedCell.MyChartNowFeature)clicked;
            //If the user is able to access MyChart Now fullscreen.
            IMyChartNowComponentAPI myChartNowComponentAPI =  ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponentAPI != null) {
                Fragment fragment = myChartNowComponentAPI.getMyChartNowFullscreenFragment(patientContext, "", true);
                if(fragment != null){
                    //Save selected person and launch Mychart now.
                    IApplicationComponentAPI iApplicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                    if (iApplicationComponentAPI != null) {
                        iApplicationComponentAPI.switchCurrentPerson(context, person);
                    }
                    componentHost.launchComponentFragment(fragment, NavigationType.NEW_WORKFLOW, myChartNowQuicklink.getTransitionView());
                    return;
                }
            }
        }
        //Otherwise, default to opening a deep link page.
        if(person == null){
            person = currentPerson;
        }
        IDeepLinkComponentAPI iDeepLinkComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if(iDeepLinkComponentAPI != null){
            iDeepLinkComponentAPI.launchActivity(getActivity(), person, clicked.getLaunchUri(), null);
        }
    }

    /**
     * Help-code called by the feed view bubbling up its on-click events for the cells it uses. This is
     * called by the respective FeedView/FollowingAdapter classes.
     * @param context     context
     * @param person      person to query for
     * @param deepLink    deep link to forcefully load
     * @param epicWebLink web link to forcefully load
     */
    @Override
    public void launchDeepLink(Context context, IPEPerson person, String deepLink, String epicWebLink) {
        if(person == null){
            person = currentPerson;
        }
        IDeepLinkComponentAPI iDeepLinkComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if(iDeepLinkComponentAPI != null){
            iDeepLinkComponentAPI.launchActivity(getActivity(), person, deepLink, epicWebLink);
        }
    }

    @Override
    public void onboardingDismissed(boolean skipped) {
        //Record that onboarding has been completed
        saveOnboardingComplete("9.8.4");
        if(covidAccessAllowed){
            saveCovidOnboardingComplete("9.8.4");
        }
        // Proxy users go from onboarding straight to the proxy splash, which dismisses the overlay
        // when it is done.
        if (getUserContext().hasProxySubjects()) {
            //remove onboardingView
            if (onboardingView != null) {
                rootLayout.removeView(onboardingView);
                onboardingView = null;
            }

            //add proxy splash screen
            proxySplashView = (ProxySplashScreenView) LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen, null);
            rootLayout.addView(proxySplashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            proxySplashView.setUp(getUserContext(), this);
            return;
        }
        // Without proxies the first person in the list is selected before the overlay is
        // dismissed.
        onPersonChanged(getUserContext().getPersonList().get(0));
        onOverlayDismissed();
    }

    @Override
    public void onOverlayDismissed() {
        if (proxySplashView != null) {
            rootLayout.removeView(proxySplashView);
            proxySplashView = null;
        }
        if (onboardingView != null) {
            rootLayout.removeView(onboardingView);
            onboardingView = null;
        }
        // Must be set before updateFeedReadiness, which requires it, and before pop-ups are
        // triggered.
        overlayShown = true;
        updateFeedReadiness();
        triggerPopUpIfAllowed();
        // The person chosen on the splash screen shows in the header and the quick links.
        headerView.updateSelectedPerson(currentPerson);
        quickLinksView.setSelectedPerson(currentPerson);
        headerView.setVisibility(View.VISIBLE);
        quickLinkContainer.setVisibility(View.VISIBLE);
        feedView.setVisibility(View.VISIBLE);

        // Announce the current patient once the overlay is gone.
        if (AccessibilityUtil.isTalkBackEnabled(getContext())) {
            headerView.announcePatientImage();
        }
    }

    private void triggerPopUpIfAllowed() {
        // Reads the previous flag before enabling it, since onAttach set it to false; a true value
        // here means pop-ups were already running and must not be triggered twice.
        boolean allowPopUps = componentHost.allowPopUpInterruptions();
        componentHost.setAllowPopUpInterruptions(true);
        // Short-circuit order matters: the MyChart Now check runs first and may launch a page, so
        // host pop-ups fire only when no MyChart Now page was opened and pop-ups were not already
        // allowed before this call.
        if (showMyChartNowIfNeeded() || allowPopUps) return;
        componentHost.triggerPopUpInterruptions();
    }
}
