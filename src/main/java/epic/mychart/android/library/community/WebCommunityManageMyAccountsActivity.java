package epic.mychart.android.library.community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Web view screen for managing linked community accounts; it loads the "communitymanage" page and
 * reloads it when community data finishes refreshing.
 */
public class WebCommunityManageMyAccountsActivity extends JavaScriptWebViewActivity
{
    private boolean pageLoaded2 = false;
    private boolean showToastOnClose = false;
    protected String communityUpdateContextUrl = "";

    @Override
    protected void readLaunchExtras(Intent intent)
    {
        if (!AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.NewCommunityConnectionAlert))
        {
            // Without the newer connection alert feature a different menu type is used; the value
            // 3 is passed through to the base activity unchanged.
            menuType = 3;
        }
        showToastOnClose = intent.getBooleanExtra("showToastWhenClose", false);
        title = getString(R.string.wp_community_link_my_accounts_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        // Only set by createLinkOrgIntent; any other launch leaves the page on its default tab.
        boolean linkOrg = intent.getBooleanExtra("linkOrg", false); // Whether to open the linked accounts tab
        communityUpdateContextUrl = intent.getStringExtra("communityUpdateContextURL");
        // A launch without the extra falls back to the manage-my-account context, so the field is
        // never null after this point.
        if (communityUpdateContextUrl == null) {
            communityUpdateContextUrl = IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT.getValue();
        }
        List<Parameter> additionalQueries = new ArrayList<>();
        additionalQueries.add(new Parameter("showDXROrgInMO", "1"));
        additionalQueries.add(new Parameter("canLaunchLinkInBrowser", "1"));
        if (linkOrg)
        {
            additionalQueries.add(new Parameter("tab", "linked"));
        }
        // The query parameters added here are the same three that the refresh receiver appends
        // when it reloads a bare Manage URL.
        startSessionForOrg("communitymanage", additionalQueries, true, getDefaultOrgId());
    }

    @Override
    protected int getDefaultOrgId()
    {
        OrganizationContext context = ContextProvider.get().getContext();
        // When there is no context, no organization, or the organization lacks the home page
        // feature, the base class's choice is skipped.
        if (context == null || context.getOrganization() == null || !context.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE))
        {
            // Returns -1 when no organization has been selected at all, otherwise 0.
            return AppSession.isOrganizationUnselected() ? -1 : 0;
        }

        return super.getDefaultOrgId();
    }

    @Override
    protected void updateTitle()
    {
        setTitle(title);
    }

    @Override
    protected boolean isHomePageUnavailable()
    {
        // Assumes a non-null context always has an organization; getDefaultOrgId checks for a null
        // organization but this method does not.
        return ContextProvider.get().getContext() == null
                || !ContextProvider.get().getContext().getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE);
    }

    @Override
    protected boolean shouldOpenInBrowser(String url)
    {
        // Links are never sent to the browser by this check; only the launchInBrowser query
        // parameter in shouldOverrideUrl opens one.
        return false;
    }

    @Override
    protected boolean isValidPage(String url)
    {
        return CommunityUtil.isCommunityUrl(url);
    }

    @Override
    protected boolean isLogoutUrl(String url)
    {
        // Logout URLs are ignored until onWorkflowCompleteAndClose has set pageLoaded2, so earlier
        // navigation to a logout-looking URL does not count as a logout.
        return pageLoaded2 && super.isLogoutUrl(url);
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, String url)
    {
        // Handle session errors
        if (handleSessionError(url))
        {
            return true;
        }

        Uri uri = Uri.parse(url);

        // When a newly linked organization is reported, save it and refresh the community data
        if (AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.H2GPP_ASYN_LOADING))
        {
            String fhirOrgID = uri.getQueryParameter("linkedFhirOrgId");
            if (!StringUtils.isNullOrWhiteSpace(fhirOrgID)) {
                // The update context is built from the current user and organization, so both must
                // be available whenever the page reports a linkedFhirOrgId.
                String updateContext = CommunityUtil.buildUpdateContext(communityUpdateContextUrl, AppSession.getCurrentUser(), AppSession.getWebServer().getOrgId());
                CommunityUtil.saveLinkedOrganization(this, true, fhirOrgID, updateContext);
                CommunityDataManager.initialize(this);
                // The data manager is initialized before getInstance is called, so the refresh
                // also works when nothing else has set it up yet.
                CommunityDataManager.getInstance().refresh("-1");
            }
        }

        didLoadOnce = true;

        // If a logout was already detected, finish this activity right away
        if (loggedOut)
        {
            // A logout seen on an earlier navigation ends the activity on the next one, without
            // checking this URL for logout or workflow.
            finish();
        }
        else
        {
            // Check if this is a logout
            loggedOut = isLogoutUrl(url);

            // Handle a potential workflow
            handleWorkflowUrl(url);
        }

        // Check if it wants to be opened in the browser
        String workflow = uri.getQueryParameter("launchInBrowser");

        // Only the exact value "1" counts; any other value lets the web view load the URL itself.
        if (!StringUtils.isNullOrWhiteSpace(workflow) && "1".equals(workflow))
        {
            WebUtil.launchBrowser(this, url);
            return true;
        }

        return false;
    }

    @Override
    protected void onSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        // The dialog has no button that calls handler.proceed, so the page load does not continue
        // past the certificate error.
        new AlertDialog.Builder(this)
                .setTitle(R.string.wp_community_untrusted_ssl_certificate_title)
                .setMessage(R.string.wp_community_untrusted_ssl_certificate_body_text)
                .setPositiveButton(R.string.wp_generic_close, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Close this dialog
                    }
                }).create().show();
    }

    @Override
    protected void onWorkflowCompleteAndClose(Uri uri)
    {
        CommunityUtil.refreshLinkedAccounts(this);
        CommunityUtil.notifyLinkedAccountsChanged(this);
        // pageLoaded2 and the toast below run after logoutAndFinish has been called; finishing
        // does not stop the rest of this method.
        logoutAndFinish();

        pageLoaded2 = true;

        if (showToastOnClose)
        {
            Toast.makeText(this, getString(R.string.wp_community_onboarding_go_to_link_my_accounts), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void handleWorkflowUrl(String url)
    {
        super.handleWorkflowUrl(url);

        // Every call sets a positive result, whether or not the URL turned out to be a workflow;
        // the activity stays open.
        finishWithResult(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");

        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // whole life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null intent or action becomes an empty string, which matches no case and is
            // ignored.
            switch (intent != null && intent.getAction() != null ? intent.getAction() : "")
            {
                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":
                    // Nothing to do while the data is still loading
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus refreshStatus = (CommunityDataSourceRefreshView.CommunityDataRefreshStatus) intent.getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");

                    // A missing status extra is null, which is not LOADING, so it still triggers
                    // the reload below.
                    if (refreshStatus == CommunityDataSourceRefreshView.CommunityDataRefreshStatus.LOADING) return;
                    // Once the API call is done, refresh the webview with new information
                    Uri uri = Uri.parse(webView.getUrl());
                    String url = webView.getUrl();
                    // Only URLs with no query string are changed. A bare Manage URL gets its
                    // parameters added and opens the linked tab; a bare UpdateData URL is simply
                    // reloaded.
                    if (url.contains("/Community/Manage") && uri.getQuery() == null)
                        webView.loadUrl(url + "?showDXROrgInMO=1&tab=linked&canLaunchLinkInBrowser=1");
                    else if (url.contains("/Community/UpdateData") && uri.getQuery() == null)
                        webView.reload();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    protected void showHelp()
    {
        // The help screen uses the generic onboarding title; the trailing 0 is passed unchanged.
        Intent helpIntent = CommunityOnboardingActivity.makeIntent(this, R.string.wp_community_onboarding_title_generic, 0);
        startActivity(helpIntent);
    }

    /**
     * Create a base intent to start this activity.
     * @param context The context to start this activity from.
     * @return The Intent to start this activity
     */
    public static Intent createIntent(Context context)
    {
        return new Intent(context, WebCommunityManageMyAccountsActivity.class);
    }

    /**
     * Create an intent to start this activity with the linked accounts tab pre-selected.
     * @param context The context to start this activity from
     * @param communityUpgradeContext The update context to pass to the web page
     * @return The Intent to start this activity
     */
    public static Intent createLinkOrgIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext communityUpgradeContext) {
        Intent intent = new Intent(context, WebCommunityManageMyAccountsActivity.class);
        intent.putExtra("linkOrg", true);
        // communityUpgradeContext must not be null, because getValue is called on it here.
        intent.putExtra("communityUpdateContextURL", communityUpgradeContext.getValue());
        return intent;
    }

    /**
     * Create an intent to launch this activity and show a toast upon closing
     * @param context The context to the launch the activity from
     * @param showToast a boolean to determine whether a toast should be shown upon closing
     * @return The intent to the launch this activity
     */

    public static Intent createToastIntent(Context context, boolean showToast) {
        Intent intent = createIntent(context);
        intent.putExtra("showToastWhenClose", showToast);
        return intent;
    }
}
