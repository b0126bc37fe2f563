/*
 * Runs the login screen: a horizontal pager of organization cards, where the selected card
 * recolors the background, the status bar, the manage button and the indicator dots. Organizations
 * come from an activity-scoped view model that this fragment observes. Once loading succeeds, the
 * sorted list feeds the pager adapter; an empty list sends the user to organization selection,
 * whose result comes back through onActivityResult. Login progress arrives as local broadcasts,
 * handled from onCreate until onDestroy, which toggle a loading view, show error alerts or open
 * the main activity. On each resume, a stored deep link of the token-login form can start a login
 * directly.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.LoginViewModel;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.authentication.login.utilities.OrgPagerAdapter;
import com.brivitra.patientengagement.authentication.login.utilities.ColorAlphaUtil;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;
import java.util.Set;

/**
 * Fragment to display the Username + Password form for the Login Page
 */
public class LoginFragment extends Fragment implements Observer<List<OrganizationLogin>> {
    /**
     * Extra key under which the organization selection screen returns the chosen organization id;
     * onActivityResult reads it to move the pager to that organization.
     */
    public static final String SELECTED_ORG_ID = "LoginFragment.Extras_Selected_Org_Id";
    /**
     * Request code sent with the organization selection intent; onActivityResult acts only on
     * results carrying this code.
     */
    private final int ORG_SELECTION_REQUEST = 1001;

    /**
     * Host that the deep link URI must have, compared ignoring case, for handleTokenLogin to treat
     * it as a token login.
     */
    private static final String LOGIN_TOKEN_KEY = "tokenlogin";
    /**
     * Query parameter names read by handleTokenLogin, each matched ignoring case.
     */
    private static final String LOGIN_TOKEN_USERNAME_KEY = "username";
    private static final String LOGIN_TOKEN_AUTH_TOKEN_KEY = "authtoken";
    private static final String LOGIN_TOKEN_ORG_ID_KEY = "orgid";
    /**
     * Optional; when absent the link counts as federated, as handleTokenLogin shows.
     */
    private static final String LOGIN_TOKEN_FEDERATED_LOGIN_KEY = "federatedlogout";

    /**
     * Shared with the hosting activity through ViewModelProviders.of(getActivity()), so the
     * organization list outlives this fragment's view; it stays null if onCreate ran with no
     * activity.
     */
    private LoginViewModel _loginModel;

    private ViewPager2 _orgPager;
    private OrgPagerAdapter _orgAdapter;
    private ImageLoaderImageView _orgBackground;
    private View _manageOrgButton;
    private ImageView _manageOrgButtonIcon;
    private TextView _manageOrgButtonText;
    private View _loadingView;
    private View _moreInfoView;

    private LinearLayout _indicatorDots;
    /**
     * Page count and organization the dots were last built for; setUpIndicatorDots rebuilds only
     * when either changes. They start at 0 and null, which match the first call made before an
     * adapter exists.
     */
    private int _dotsSetUpForNumber;
    private OrganizationLogin _dotsSetUpForOrg;
    /**
     * Registered in onCreate and unregistered in onDestroy, so login events reach this fragment
     * for its whole created lifetime, even while its view is gone.
     */
    private BroadcastReceiver _loginBroadcastReceiver;
    /**
     * Set on the first run of selectFirstOrgToShow, so the default organization is jumped to only
     * once and not on every list update.
     */
    private boolean _preselectedOrg = false;

    /**
     * Returns a fresh fragment with no arguments; all of its state is built later from the view
     * model and lifecycle callbacks.
     */
    public static LoginFragment getInstance(){
        LoginFragment loginFragment = new LoginFragment();
        return loginFragment;
    }

    /**
     * Constructor
     */
    public LoginFragment() {
    }

    /**
     * Get views that are defined in the layout
     */
    private void getViews(View currentView) {
        // Called from onCreateView before initViews, which relies on every field here being set.
        _orgPager = currentView.findViewById(R.id.wp_org_pager);
        _orgBackground = currentView.findViewById(R.id.wp_org_background);
        _manageOrgButton = currentView.findViewById(R.id.wp_manage_organizations);
        _manageOrgButtonIcon = currentView.findViewById(R.id.wp_manage_organizations_icon);
        _manageOrgButtonText = currentView.findViewById(R.id.wp_manage_organizations_text);
        _loadingView = currentView.findViewById(R.id.wp_loading_view);
        _indicatorDots = currentView.findViewById(R.id.wp_org_indicator_dots);
        _moreInfoView = currentView.findViewById(R.id.wp_more_info);
    }

    /**
     * Handle login events
     */
    private void handleLoginEvent(Intent intent) {
        // Events come from the receiver registered in onCreate; codes other than the three below
        // are ignored.
        LoginHelper.LoginEventCode code = LoginHelper.getLoginEventCode(intent);
        switch (code) {
            case LOGIN_ERROR:
                hideLoadingIndicator();
                showLoginErrorAlert(LoginHelper.getLoginResultCode(intent), LoginHelper.getLoginOrganizationId(intent));
                break;
            case START_LOGIN:
                // Hide the soft keyboard so it does not cover the loading view. This is skipped
                // when there is no activity or no focused view, because the window token comes
                // from the focused view.
                showLoadingIndicator();
                if(getActivity() != null && getActivity().getWindow().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(),0);
                }
                break;
            case LOGIN_SUCCESS:
                // Clear the spinner, then replace the task with the main activity.
                hideLoadingIndicator();
                launchMainActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Logs in a user if login information is available from uri
     */
    private void handleTokenLogin(){
        // Every early return below leaves the stored deep link in place. Because this runs from
        // onResume, the same link is checked again on the next resume.
        IDeepLinkComponentAPI deepLinkManager =  ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if(deepLinkManager == null){
            return;
        }
        String url = deepLinkManager.getEpicMyChartUrl();
        if (StringUtils.isNullOrWhiteSpace(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return;
        }

        String uriHost = uri.getHost();
        if (StringUtils.isNullOrWhiteSpace(uriHost)) {
            return;
        }

        // Example: a URI whose host is tokenlogin in any letter case passes; any other host
        // returns here.
        if (!StringUtils.isEqualIgnoreCase(uriHost, LOGIN_TOKEN_KEY)) {
            return;
        }

        String username = null;
        String authToken = null;
        String orgId = null;
        // Defaults to true, so a link without the federated parameter keeps any cached logout URL.
        boolean isFederated = true;

        // A repeated parameter name appears once in this set, and getQueryParameter returns its
        // first value.
        final Set<String> queryParams = uri.getQueryParameterNames();
        for (String queryParam : queryParams) {
            if (StringUtils.isEqualIgnoreCase(queryParam, LOGIN_TOKEN_USERNAME_KEY)) {
                username = Uri.decode(uri.getQueryParameter(queryParam));
            } else if (StringUtils.isEqualIgnoreCase(queryParam, LOGIN_TOKEN_AUTH_TOKEN_KEY)) {
                authToken = Uri.decode(uri.getQueryParameter(queryParam));
            } else if (StringUtils.isEqualIgnoreCase(queryParam, LOGIN_TOKEN_ORG_ID_KEY)) {
                orgId = Uri.decode(uri.getQueryParameter(queryParam));
            } else if (StringUtils.isEqualIgnoreCase(queryParam, LOGIN_TOKEN_FEDERATED_LOGIN_KEY)) {
                // Boolean.parseBoolean gives true only for "true" ignoring case, so any other
                // value, including an empty one, yields false.
                isFederated = Boolean.parseBoolean(uri.getQueryParameter(queryParam));
            }
        }

        // This runs before the required fields are checked, so a non-federated link clears the
        // cached logout URL even if it later fails validation.
        if(!isFederated){
            // Remove any cached logout urls.
            SamlSessionManager.clearExternalLogoutUrl();
        }

        // All three values are required; a link missing any of them, or arriving before the view
        // model exists, is dropped here.
        if (_loginModel == null
                || StringUtils.isNullOrWhiteSpace(username)
                || StringUtils.isNullOrWhiteSpace(authToken)
                || StringUtils.isNullOrWhiteSpace(orgId)) {
            return;
        }

        // The organization must already be known to the view model; an unknown id returns without
        // logging in.
        final OrganizationLogin organizationLogin = _loginModel.findOrganization(orgId);
        if(organizationLogin == null){
            return;
        }

        // The stored link is cleared only after the login has started, so it cannot trigger a
        // second login on the next resume. Results come back as broadcasts to handleLoginEvent.
        LoginHelper.loginWithToken(getContext(), organizationLogin, username, authToken, true);
        deepLinkManager.clearEpicMyChartUrl();
    }

    /**
     * Hide the loading spinner
     */
    private void hideLoadingIndicator() {
        _loadingView.setVisibility(View.GONE);
    }

    /**
     * Initialize views
     */
    private void initViews() {
        // Called with null before the adapter exists, so the background and status bar get the
        // default tint. setUpIndicatorDots then returns early, because 0 pages and a null org
        // match its initial cache.
        onOrgSelected(null);

        IMyChartRefComponentAPI mcRef =
                ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        final IAuthenticationComponentHostingApplication host = IAuthenticationComponentHostingApplication.getInstance();
        // Selection stays enabled when there is no host; otherwise the host decides, and the same
        // answer hides the manage button below.
        boolean canSelect = true;
        if (host != null) {
            canSelect = !host.shouldHideOrgSelection(getContext());
        }
        _orgAdapter = new OrgPagerAdapter(this, canSelect);
        _orgPager.setAdapter(_orgAdapter);

        // After setup, swiping the pager is what drives onOrgSelected; the adapter returns null
        // for a position that has no organization.
        _orgPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                onOrgSelected(_orgAdapter.getOrganization(position));
            }
        });

        if (host != null) {
            _manageOrgButton.setVisibility(host.shouldHideOrgSelection(getContext()) ? View.GONE : View.VISIBLE);
        }
        _manageOrgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchOrgSelection();
            }
        });

        _moreInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup handles only the preferences item; any other item is reported as
                // unhandled by returning false.
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.getMenuInflater()
                     .inflate(R.menu.wp_login_menu_options, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        if(id == R.id.wp_login_option_preferences){
                            launchAppPreferences();
                            return true;
                        }
                        else{
                            return false;
                        }

                    }
                });

                popup.show();
            }
        });
        _moreInfoView.setContentDescription(getResources().getString(R.string.wp_login_accessibility_more_options));

        // The more-info button is shown only when a preferences screen can be opened.
        _moreInfoView.setVisibility(mcRef.hasAppPreferencesIntent(getContext()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Launch App Preferences
     */
    private void launchAppPreferences() {
        IMyChartRefComponentAPI mcRef =
                ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        final IAuthenticationComponentHostingApplication host = IAuthenticationComponentHostingApplication.getInstance();

        // Preferences open only when both components are present and the EULA is accepted;
        // otherwise the tap does nothing.
        if(mcRef != null && host != null && host.isEULAAccepted()) {

            Intent mainIntent = mcRef.getAppPreferencesIntent(getContext());
            startActivity(mainIntent);
        }
    }

    /**
     * Launches the main activity
     */
    private void launchMainActivity() {
        IMyChartRefComponentAPI mcRef =
                ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (mcRef != null) {
            Intent mainIntent = mcRef.getMainActivityIntent(getContext());
            // NEW_TASK with CLEAR_TASK starts the main activity in a fresh task and drops the
            // login screen from it, so Back does not return here; finish() also closes the hosting
            // activity.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            getActivity().finish();
        }
    }

    /**
     * Launch the organization selection screen
     */
    private void launchOrgSelection() {
        final IAuthenticationComponentHostingApplication host = IAuthenticationComponentHostingApplication.getInstance();
        // Does nothing until the EULA is accepted. The chosen organization comes back to
        // onActivityResult under ORG_SELECTION_REQUEST.
        if (host != null && host.isEULAAccepted()) {
            Intent orgSelection = host.getOrgSelectionIntent(getContext());
            startActivityForResult(orgSelection, ORG_SELECTION_REQUEST);
        }
    }

    /**
     * Changes the UI to reflect the given org
     */
    private void onOrgSelected(@Nullable OrganizationLogin organizationLogin) {
        // With no organization the manage button uses the default link color; an organization
        // supplies its own accent.
        int accentColor = getResources().getColor(R.color.wp_text_link);
        if (organizationLogin != null) {
            _orgBackground.setBackgroundColor(organizationLogin.getBackgroundColor());
            _orgBackground.setImage(organizationLogin.getBackgroundImage(), null, null, null, null, false);
            getActivity().getWindow().setStatusBarColor(organizationLogin.getStatusBarColor());
            accentColor = organizationLogin.getAccentColor();
        } else {
            // With no organization, the background gets the default bar tint at reduced alpha and
            // the image is cleared.
            int transparentBar =
                    ColorAlphaUtil.applyAlpha(getResources().getColor(R.color.wp_DefaultLoginBarTint), 30);
            _orgBackground.setBackgroundColor(transparentBar);
            _orgBackground.setImage(null);
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.wp_DefaultLoginStatusBarTint));
        }
        _manageOrgButtonText.setTextColor(accentColor);


        // mutate() gives this drawable its own state, so tinting it does not recolor other uses of
        // the same resource.
        BitmapDrawable editIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.wp_pencil);
        editIcon.mutate();
        editIcon.setTint(accentColor);
        _manageOrgButtonIcon.setImageDrawable(editIcon);
        // The dots are refreshed on every selection and keyed on the organization shown.
        setUpIndicatorDots(organizationLogin);
    }

    /**
     * Select an org to show first if applicable
     */
    private void selectFirstOrgToShow() {
        // Runs once per fragment instance; later list updates keep whatever page the user is on.
        if (_preselectedOrg) {
            return;
        }

        _preselectedOrg = true;
        // Ids are compared with exact equals. If there is no saved default or no match, the pager
        // stays on its current item.
        String defaultOrgId = LoginHelper.getDefaultOrganizationId(getContext());
        if (defaultOrgId != null) {
            for (int i = 0; i < _orgAdapter.getItemCount(); i++) {
                OrganizationLogin organizationLogin = _orgAdapter.getOrganization(i);
                if (organizationLogin != null
                        && organizationLogin.getOrganizationId() != null
                        && organizationLogin.getOrganizationId().equals(defaultOrgId)) {
                    _orgPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

    /**
     * Set up the indicator dots for the scrolling list of orgs
     */
    private void setUpIndicatorDots(@Nullable OrganizationLogin organizationLogin) {
        // A null organization maps to the last page. Example: 4 pages and null give currentPage 3.
        // An organization missing from the sorted list gives -1, so no dot is filled.
        int totalPages = _orgAdapter == null ? 0 : _orgAdapter.getItemCount();
        int currentPage;
        if (organizationLogin == null) {
            currentPage = totalPages-1;
        } else {
            currentPage = _loginModel.getSortedOrganizations(getContext()).indexOf(organizationLogin);
        }
        int dimension = getResources().getDimensionPixelSize(R.dimen.wp_indictor_dot_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);

        // The rebuild is skipped when neither the count nor the organization changed;
        // organizations are compared by reference.
        if (_dotsSetUpForNumber == totalPages && _dotsSetUpForOrg == organizationLogin) {
            return;
        }
        _dotsSetUpForNumber = totalPages;
        _dotsSetUpForOrg = organizationLogin;

        _indicatorDots.removeAllViews();

        // One page or none needs no dots, so the row is hidden. The cache is already updated, so
        // the same state will not rebuild.
        if (totalPages < 2) {
            _indicatorDots.setVisibility(View.GONE);
            return;
        }

        _indicatorDots.setVisibility(View.VISIBLE);
        String currentOrg;
        if (organizationLogin != null) {
            currentOrg = organizationLogin.getOrganization().getMyChartBrandName();
        } else {
            currentOrg = getResources().getString(R.string.wp_login_accessibility_add_org_card);
        }
        // The whole row gets one description for screen readers, naming the current card and the
        // total page count.
        _indicatorDots.setContentDescription(getResources()
                .getString(R.string.wp_login_accessibility_view_pager, currentOrg,
                        Integer.toString(totalPages)));

        for (int i = 0; i < totalPages; i++) {
            ImageView dot = new ImageView(getContext());
            Drawable img = getResources().getDrawable(i == currentPage ? R.drawable.wp_indicator_filled :
                    R.drawable.wp_indicator_outline);
            dot.setImageDrawable(img);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimension, dimension);
            dot.setElevation(margin);
            // Each dot gets the full margin on three sides and half of it on the right, except the
            // last dot. Example: a margin of 16 px with 3 pages gives right margins of 8, 8 and
            // 16.
            params.setMargins(margin, margin, i == totalPages - 1 ? margin : margin / 2, margin);
            _indicatorDots.addView(dot, params);
            // Only when AccessibilityUtil reports TalkBack on do the non-current dots become
            // tappable. Each one scrolls the pager smoothly to its index and is described by the
            // card it leads to, using the add-organization text when that position has no
            // organization.
            if (AccessibilityUtil.isTalkBackEnabled(getContext()) && i != currentPage) {
                // Copied into a final local so the listener captures this dot's index rather than
                // the loop variable.
                final int dotIndex = i;
                dot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _orgPager.setCurrentItem(dotIndex, true);
                    }
                });
                OrganizationLogin circleOrg = _orgAdapter.getOrganization(i);
                String orgName;
                if (circleOrg != null) {
                    orgName = circleOrg.getOrganization().getMyChartBrandName();
                } else {
                    orgName = getResources().getString(R.string.wp_login_accessibility_add_org_card);
                }
                dot.setContentDescription(getResources()
                        .getString(R.string.wp_login_accessibility_view_pager_dot_selection, orgName));
            }
        }
    }

    /**
     * Shows the loading indicator view
     */
    private void showLoadingIndicator() {
        _loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Show an alert notifying the user that their login failed
     */
    private void showLoginErrorAlert(@NonNull LoginHelper.LoginResultCode resultCode, @Nullable String orgId) {
        // The title and message come from the result code only when the organization id resolves.
        // Otherwise the title stays null and the message falls back to the general failure text.
        String bodyMessage = null;
        String titleMessage = null;
        OrganizationLogin organizationLogin = null;
        if (!StringUtils.isNullOrWhiteSpace(orgId)) {
            organizationLogin = _loginModel.findOrganization(orgId);
            if (organizationLogin != null) {
                bodyMessage = resultCode.getErrorMessage(getContext(), organizationLogin);
                titleMessage = resultCode.getErrorTitle(getContext(), organizationLogin);
            }
        }
        if (bodyMessage == null) {
            bodyMessage = getContext().getResources()
                                      .getString(
                                          R.string.wp_login_failed_general
                                      );
        }

        AlertUtil.AlertDialogFragment alertDialogFragment;
        final IAuthenticationComponentHostingApplication host = IAuthenticationComponentHostingApplication.getInstance();
        // The reset-password dialog needs all four conditions: the reset-capable code, a host, a
        // resolved organization, and the host confirming it can launch the workflow for that
        // organization.
        if (resultCode == LoginHelper.LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_RESET
                && host !=  null
                && organizationLogin != null
                && host.canLaunchResetPasswordWorkflow(getContext(),organizationLogin.getOrganization())) {
            alertDialogFragment = AlertUtil.makeAlertFragment(
                getContext(), (IPETheme) null,
                titleMessage, bodyMessage, true
            );

            // Final copy so the positive button's listener can capture it.
            final OrganizationLogin finalOrgLogin = organizationLogin;
            alertDialogFragment.addPositiveButton(getString(
                R.string.wp_login_max_attempts_exceeded_can_reset_password_button,
                organizationLogin.getDisplayName(getContext())), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    host.launchResetPasswordWorkflow(getContext(), finalOrgLogin.getOrganization());
                }
            });
            // Cancel adds nothing beyond the dialog's own handling.
            alertDialogFragment.addNegativeButton(getString(R.string.wp_generic_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Do nothing
                }
            });
        } else {
            alertDialogFragment = AlertUtil.makeAlertFragment(
                getContext(), (IPETheme) null,
                titleMessage, bodyMessage, true
            );
            // Every other case gets a single OK button with a no-op listener.
            alertDialogFragment.addOKButton(getContext(), LoginFragment::onAlertDismissed);
        }
        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        alertDialogFragment.show(getChildFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Re-delivers the view model's current list to onChanged, because organizations may have
        // changed on the selection screen; a null value is ignored there.
        if (requestCode == ORG_SELECTION_REQUEST) {
            onChanged(_loginModel.observeOrganizations(getContext()).getValue());
            if (data != null && data.hasExtra(SELECTED_ORG_ID)) {
                String selectedOrgId = data.getStringExtra(SELECTED_ORG_ID);
                // findPosition returns -1 when the id is not in the adapter; in that case the page
                // stays where onChanged left it.
                int position = _orgAdapter.findPosition(selectedOrgId);
                if (position != -1) {
                    _orgPager.setCurrentItem(position);
                }
            }
        }
    }

    @Override
    public void onChanged(List<OrganizationLogin> organizationLogins) {
        if (organizationLogins == null) {
            return;
        }

        // Updates are acted on only after a successful load; lists delivered with any other status
        // are ignored.
        if (_loginModel._loadingStatus == LiveModel.LoadingStatus.SUCCESS) {
            List<OrganizationLogin> orgList = _loginModel.getSortedOrganizations(getContext());
            // An empty list leaves no card to log in with, so the selection screen opens instead.
            if (orgList.size() == 0) {
                launchOrgSelection();
            } else {
                _loginModel.refreshLanguage(getContext());
                // A limit of size+1 keeps every page alive offscreen, one more than the
                // organization count.
                _orgPager.setOffscreenPageLimit(orgList.size()+1);
                _orgAdapter.setOrganizations(orgList);

                // Must follow setOrganizations, because it searches the adapter's items.
                selectFirstOrgToShow();

                // Syncs the colors and dots with whatever page is current after the list and
                // preselection change.
                onOrgSelected(_orgAdapter.getOrganization(_orgPager.getCurrentItem()));

                // The filtered flag is cleared before launching, so the next update does not open
                // selection again.
                if (_loginModel.isFiltered()) {
                    _loginModel.setFiltered(false);
                    launchOrgSelection();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Activity scope shares the model across recreations of this fragment; observing with
            // the fragment as owner stops updates once it is destroyed.
            _loginModel = ViewModelProviders
                    .of(getActivity())
                    .get(LoginViewModel.class);
            _loginModel.observeOrganizations(getContext()).observe(this, this);
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter loginFilter = new IntentFilter();
        loginFilter.addAction(LoginHelper.LOGIN_EVENT_ACTION);
        // Listens only for LOGIN_EVENT_ACTION on the in-process local broadcast manager; null
        // intents are skipped.
        _loginBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    handleLoginEvent(intent);
                }
            }
        };
        localBroadcastManager.registerReceiver(_loginBroadcastReceiver, loginFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager attaches the
        // returned view.
        View currentView = inflater.inflate(R.layout.wp_login_fragment, container, false);

        this.getViews(currentView);
        initViews();

        return currentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        if (_loginBroadcastReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            localBroadcastManager.unregisterReceiver(_loginBroadcastReceiver);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Check if this is deep link with SSO username/token.
        handleTokenLogin();
    }

    /**
     * No-op listener for the OK button in showLoginErrorAlert.
     */
    private static final void onAlertDismissed(DialogInterface dialog, int which){
    }
}
