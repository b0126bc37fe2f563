/*
 * Shows a tabbed screen with one page for each enabled health summary type, keeping a tab bar and
 * a locked pager in step. onCreate reads the right-to-left flag and an optional "tab" query
 * parameter. setUpViews then builds the tab bar and then the pager, which starts on the index from
 * computeInitialTabIndex, mirrored in right-to-left layouts. Tab fragments are refreshed when a
 * child activity returns OK with request code 1 or when a local community-update broadcast
 * arrives. Of the component-host methods, only drilldown launches do anything, opening a separate
 * component activity, and the container's bottom margin follows the app bar's collapse offset.
 */
package epic.mychart.android.library.healthsummary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.LockingViewPager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AccountIdHasher;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

/**
 * Represents the screen which displays allergies, immunizations and health issues.
 */
public class HealthSummaryActivity extends TitledMyChartActivity implements IComponentHost {

    /**
     * Tab requested through the "tab" query parameter; it is null when that parameter is absent or
     * unrecognised, and computeInitialTabIndex ignores it when its feature is disabled.
     */
    private HealthSummaryType selectedTab;

    private LockingViewPager viewPager;
    private HealthSummaryPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Read from a resource in onCreate; when true, tabs and pages are laid out in reverse type
     * order.
     */
    private boolean isRightToLeft;
    /**
     * Assigned in setUpViews; onOffsetChanged does nothing while it is still null.
     */
    private LinearLayout containerLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.wp_hsu_health_summary;
    }

    @Override
    protected boolean isDataLoaded() {
        // The activity holds no data of its own, so these hooks report nothing loaded or cached
        // and save or retain no state.
        return false;
    }

    @Override
    protected boolean hasCachedData() {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void saveState(Bundle parameters) {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void refreshData() {
    }

    /**
     * Picks the left-to-right index of the first page to show. It uses the requested tab if that
     * tab is enabled, otherwise the first enabled type in the order allergies, immunizations,
     * health issues, with health issues as the fallback. The index counts only the enabled types
     * before it. For example, with allergies disabled and a request for health issues, the index
     * is 1.
     */
    private int computeInitialTabIndex() {
        HealthSummaryType onscreenTab;
        if (selectedTab != null && selectedTab.isEnabled()) {
            onscreenTab = selectedTab;
        } else if (HealthSummaryType.Allergies.isEnabled()) {
            onscreenTab = HealthSummaryType.Allergies;
        } else if (HealthSummaryType.Immunizations.isEnabled()) {
            onscreenTab = HealthSummaryType.Immunizations;
        } else {
            onscreenTab = HealthSummaryType.HealthIssues;
        }

        switch (onscreenTab) {
            case Allergies:
                return 0;
            case Immunizations:
                return HealthSummaryType.Allergies.isEnabled() ? 1 : 0;
            default:
                // Health issues comes after whichever of the other two types are enabled: index 2
                // when both are, 1 when one is, 0 when neither is.
                return HealthSummaryType.Allergies.isEnabled() ? (HealthSummaryType.Immunizations.isEnabled() ? 2 : 1) : (HealthSummaryType.Immunizations.isEnabled() ? 1 : 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 together with RESULT_OK refreshes the tabs here; every other result
        // is passed to the superclass.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            refreshTabFragments();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean restoreRetainedState(Object retainedState) {
        return false;
    }

    private void refreshTabFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment frag : fragments) {
                // Fragments without a context are not attached, so they are not refreshed, and
                // fragments that are not refreshable are skipped too.
                if (frag != null && frag instanceof RefreshableHealthSummaryFragment && frag.getContext() != null) {
                    ((RefreshableHealthSummaryFragment) frag).refresh();
                }
            }
        }
    }

    @Override
    protected void setUpViews() {
        // The tabs must exist before the pager, because setUpPager attaches a page-change listener
        // that drives tabLayout.
        setUpTabs();
        setUpPager();

        containerLayout = findViewById(R.id.wp_health_summary_container);

        String title = BaseFeatureType.HEALTH_SUMMARY.getName(this);
        if (pagerAdapter.getCount() == 1) { //If there is only one tab, there is no need to show the tab bar.
            tabLayout.setVisibility(View.GONE);
            String tabTitle = title;
            // With a single page, the title becomes the label of the first enabled type in
            // declaration order; the feature name stays when that label is empty.
            for (HealthSummaryType tabItem : HealthSummaryType.values()) {
                if (tabItem.isEnabled()) {
                    tabTitle = tabItem.getText(this);
                    break;
                }
            }

            if (!StringHelper.isEmpty(tabTitle)) {
                title = tabTitle;
            }
        }

        setTitle(title);
    }

    //Set up communityUpdateReceiver
    private final BroadcastReceiver communityUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching on a null string would throw a NullPointerException, so a missing action
            // is mapped to an empty string that matches no case.
            String action = intent.getAction() == null ? "" : intent.getAction();
            switch (action) {
                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                    refreshTabFragments();
                    break;
            }
        }
    };

    /**
     * Sets up the tabs for this activity, one for every enabled health summary type.
     */
    private void setUpTabs() {
        int tabBarUnselectedColor = ColorUtil2.getColor(this, R.color.wp_TabBarItemColor);
        int tabBarSelectedColor = ColorUtil2.getColor(this, R.color.wp_Black);
        final IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        if (theme != null) {
            tabBarSelectedColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR);
        }

        tabLayout = (TabLayout)findViewById(R.id.wp_healthsummary_tab_layout);
        tabLayout.setBackground(AccountIdHasher.getTabBarBackground(this));
        tabLayout.setSelectedTabIndicatorColor(tabBarSelectedColor);

        //If right-to-left language put the tabs in reversed order.
        final HealthSummaryType[] healthSummaryItems = HealthSummaryType.getOrderedValues(isRightToLeft);

        // i is the position whose tab is drawn in the selected colors when the tabs are created,
        // and it moves one step for each disabled item the loop skips. For example, left to right
        // with allergies disabled, i becomes 1 and the immunizations tab at j = 1 is highlighted.
        int i = isRightToLeft ? healthSummaryItems.length - 1 : 0;

        //Create a tab for every tab-item.
        for (int j = 0; j < healthSummaryItems.length; j++) {
            //If tab-type is not enabled skip it.
            if (!healthSummaryItems[j].isEnabled()) {
                i+= isRightToLeft ? -1 : 1; //Else if right to left, i-- else i++.
                continue;
            }

            TabLayout.Tab tab = tabLayout.newTab();
            // Each tab gets a custom view holding an icon and a label; the selection listener
            // below recolors them by looking up these same view ids.
            View tabBarIcon = LayoutInflater.from(this).inflate(R.layout.wp_hsu_tab_bar, null);
            TextView tabBarTextView = (TextView)tabBarIcon.findViewById(R.id.wp_healthsumamry_tabbar_textview);
            ImageView tabBarImageView = (ImageView)tabBarIcon.findViewById(R.id.wp_healthsumamry_tabbar_icon);

            tabBarTextView.setText(healthSummaryItems[j].getText(this));
            tabBarImageView.setImageResource(healthSummaryItems[j].getIcon());

            tab.setCustomView(tabBarIcon);

            if (j == i) {
                UiUtil.colorifyDrawable(tabBarImageView.getDrawable(), tabBarSelectedColor);
                tabBarTextView.setTextColor(tabBarSelectedColor);
            } else {
                UiUtil.colorifyDrawable(tabBarImageView.getDrawable(), tabBarUnselectedColor);
                tabBarTextView.setTextColor(tabBarUnselectedColor);
            }

            tabLayout.addTab(tab);
        }

        //Add a listener to the TabLayout to set selected properties.
        final int finalTabBarSelectedColor = tabBarSelectedColor;
        // On selection, the listener recolors the selected and unselected tabs and moves the pager
        // to the selected tab's position.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View tabView = tab.getCustomView();

                ImageView imageView = (ImageView)tabView.findViewById(R.id.wp_healthsumamry_tabbar_icon);
                TextView textView = (TextView)tabView.findViewById(R.id.wp_healthsumamry_tabbar_textview);

                UiUtil.colorifyDrawable(imageView.getDrawable(), finalTabBarSelectedColor);
                textView.setTextColor(finalTabBarSelectedColor);

                int position = tab.getPosition();
                if (viewPager != null) {
                    viewPager.setCurrentItem(position);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View tabView = tab.getCustomView();

                ImageView imageView = (ImageView)tabView.findViewById(R.id.wp_healthsumamry_tabbar_icon);
                TextView textView = (TextView)tabView.findViewById(R.id.wp_healthsumamry_tabbar_textview);

                // Unselected tabs always use the resource color; only the selected color can come
                // from the organization theme.
                int tabBarUnselectedColor = ColorUtil2.getColor(HealthSummaryActivity.this, R.color.wp_TabBarItemColor);
                UiUtil.colorifyDrawable(imageView.getDrawable(), tabBarUnselectedColor);
                textView.setTextColor(tabBarUnselectedColor);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Sets up the pager holding one page per enabled health summary type.
     */
    private void setUpPager() {
        pagerAdapter = new HealthSummaryPagerAdapter(getSupportFragmentManager(), isRightToLeft);
        viewPager = (LockingViewPager)findViewById(R.id.wp_healthsummary_pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeping two pages retained on each side of the current one keeps all pages alive when
        // there are at most three.
        viewPager.setOffscreenPageLimit(2);
        // Page changes are fed back into tabLayout, so the tab selection follows the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setLocked(true);

        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        if (theme != null) {
            viewPager.setBackgroundColor(theme.getBrandedColor(HealthSummaryActivity.this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        int onscreenTabIndex = computeInitialTabIndex();
        // The left-to-right index is mirrored for right-to-left order; with three pages, index 0
        // becomes page 2.
        viewPager.setCurrentItem(isRightToLeft ? pagerAdapter.getCount() - 1 - onscreenTabIndex: onscreenTabIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);

        // start on a particular tab, if supplied
        List<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
        if (parameters != null) {
            for (Parameter parameter : parameters) {
                // If several "tab" parameters are present, the last one wins, and an unknown value
                // resets selectedTab to null.
                if (parameter != null && "tab".equals(parameter.getName())) {
                    selectedTab = HealthSummaryType.getFromQueryParameter(parameter.getValue());
                }
            }
        }

        //Register Community update receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(communityUpdateReceiver, new IntentFilter("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE"));
    }

    @Override
    public void onDestroy() {
        // This unregistration pairs with the registration in onCreate, so the receiver stops when
        // the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(communityUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean handleWebServiceTaskFailed(WebServiceFailedException wsfe) {
        return false;
    }

    @Override
    public boolean handleWebServiceTaskFailedAndClose(WebServiceFailedException wsfe) {
        return false;
    }

    @Override
    public void closeComponentFragment(int resultCode) {
    }

    @Override
    public void setComponentTitle(String title) {
    }

    @Override
    public void setAllowPopUpInterruptions(boolean allow) {
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType transition) {
        // Only drilldown navigation is handled, by opening the fragment in a new component
        // activity; other transition types, and the overload with shared elements, do nothing.
        switch (transition) {
            case DRILLDOWN:
                startActivity(ComponentActivity.createIntent(this, fragment));
                break;
        }
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType transition, Pair<View, String>[] sharedElements) {
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
        if (containerLayout == null) {
            // Not yet set
            return;
        }

        // Add the calculated margin to the container layout
        ((ViewGroup.MarginLayoutParams) containerLayout.getLayoutParams()).setMargins(
                0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
        // The margin set above equals the app bar height plus its vertical offset. The offset is
        // zero when the bar is expanded and negative as it collapses, so a 150 px bar collapsed by
        // 50 px gives a 100 px margin. Requesting layout applies the new margin.
        containerLayout.requestLayout();
    }

    @Override
    public void setToolBarExpanded(boolean expanded) {
        // This acts only when the requested state differs from the current one and no expansion
        // request is already pending. It marks a request as pending, makes the toolbar visible,
        // and then expands or collapses it with animation.
        if (appBarLayout != null && expanded != toolBarExpanded && !toolBarExpansionRequested) {
            toolBarExpansionRequested = true;
            setToolBarVisibility(true);
            appBarLayout.setExpanded(expanded, true);
        }
    }

    @Override
    public void setToolBarVisibility(boolean visible) {
        // Nothing happens before the app bar exists.
        if (appBarLayout != null) {
            if (visible) {
                appBarLayout.setVisibility(View.VISIBLE);
            } else {
                appBarLayout.setVisibility(View.GONE);
            }
        }
    }
}
