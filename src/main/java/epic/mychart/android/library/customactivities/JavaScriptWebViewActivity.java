/*
 * Hosts a JavaScript web page that needs a logged-in web session, and drives that page through a
 * bridge object exposed to its scripts as "Android". The startSession variants all funnel into
 * startSessionFull. Once the session manager is ready, it either asks a web service for a redirect
 * address to reuse the active session or falls back to fetchLoginToken. Both routes end in
 * loadUrlWithHosts, which sets baseUrl and the allowed hosts and calls prepareSession again, so
 * that onSessionReady can build the web view and the bridge. Page events run the timeout and
 * loading timers, the page checks and logout detection. Back and close run scripts whose
 * findElement reports choose between clicking in-page buttons and logging out.
 */
package epic.mychart.android.library.customactivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.FileDownloadArgs;
import com.brivitra.patientengagement.core.mychartweb.GetMyChartUrlResponse;
import com.brivitra.patientengagement.core.mychartweb.IGooglePayListener;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.mychartweb.WebSessionWebServiceAPIHelper;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.CookieManager2;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.webapp.GetLoginTokenResponse;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebAppBridge;
import epic.mychart.android.library.webapp.WebLoginTokenRequester;
import epic.mychart.android.library.webapp.WebSessionState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An activity for viewing web pages that use JavaScript and need user session state
 */
public class JavaScriptWebViewActivity extends TitledWebViewActivity {
    /**
     * Set on the first page load that is not after a logout; until then back, close and
     * finishLater just finish the activity. onWorkflowComplete resets it.
     */
    protected boolean pageLoaded = false;
    /**
     * Set in shouldOverrideUrl when a navigation is a logout address. Afterwards the next loaded
     * page or unhandled navigation finishes the activity, and onPageStart no longer arms the
     * timeout.
     */
    protected boolean loggedOut = false;
    /**
     * Returned by shouldShowMenu; checkForContinueLater flips it to match whether the page shows a
     * continue-later button.
     */
    protected boolean menuEnabled = true;
    /**
     * True while the download prompt is open, so onLoadError ignores the load error the web view
     * reports for the download navigation.
     */
    protected boolean downloading = false;
    /**
     * Set by getAndSet in onBackPressed and finishLater so repeated presses are ignored while one
     * is in flight. It is cleared after every runJavascript call and after a history goBack.
     */
    protected final AtomicBoolean backPending = new AtomicBoolean(false);
    /**
     * Twenty-second page-load timeout, restarted on every page start and cancelled when a page
     * loads or the activity is destroyed.
     */
    private Timer timeoutTimer = null;
    /**
     * Null means no overlay delay is pending; onLoadProgress only schedules a new one-second timer
     * in that state, and clears it again at 100 percent.
     */
    private Timer loadingTimer = null;
    private String baseUrl2;
    /**
     * Computed in startSessionFull as not forced and web session state active. When true,
     * logoutAndFinish finishes without running the logout script, and onDestroy deactivates the
     * session state instead of clearing cookies.
     */
    private boolean sessionEstablished = false;
    /**
     * True while a redirect address from the web service is loading. If that load lands on a login
     * page, handleSessionError falls back to one login-token request instead of failing.
     */
    private boolean awaitingRedirect;

    protected View loadingContainer;
    protected WebAppBridge webAppBridge;
    protected OrganizationInfo orgInfo = new OrganizationInfo();
    private LinearLayout orgInfoView;
    private ImageView orgIconView;
    private TextView orgNameView;

    /**
     * Snapshot of the last startSessionFull arguments, written when the session manager completes.
     * fetchLoginToken uses it once and then nulls it.
     */
    private LaunchParams pendingLaunch;
    /**
     * Holds the listener last handed to the session manager by prepareSession.
     */
    private WebSessionManager.IWebSessionEventListener sessionListener;
    /**
     * Holds the listener last handed to the session manager by startSessionFull.
     */
    private WebSessionManager.IWebSessionEventListener launchListener;

    /**
     * Immutable bundle of the launch arguments, kept so that fetchLoginToken can replay them after
     * the redirect route has been tried.
     */
    private class LaunchParams {
        private String url;
        private List<Parameter> parameters;
        private boolean useMyChartLogin;
        private int orgId;
        private boolean forceNewSession;
        private String redirectPath;

        public LaunchParams(String url, List<Parameter> parameters, boolean useMyChartLogin,
                            int orgId, boolean forceNewSession, String redirectPath) {
            this.url = url;
            this.parameters = parameters;
            this.useMyChartLogin = useMyChartLogin;
            this.orgId = orgId;
            this.forceNewSession = forceNewSession;
            this.redirectPath = redirectPath;
        }

        public String getRedirectPath() {
            return redirectPath;
        }

        public String getUrl() {
            return url;
        }

        public List<Parameter> getParameterList() {
            return parameters;
        }

        public boolean getUseMyChartLogin() {
            return useMyChartLogin;
        }

        public int getOrgId() {
            return orgId;
        }

        public boolean getForceNewSession() {
            return forceNewSession;
        }

    }

    @Override
    protected int getLayoutResId() {
        // The layout must provide Loading_Container and wp_web_view_container, which this class
        // looks up by id.
        return R.layout.wp_web_view_with_loader;
    }

    /**
     * Returns the organization used for the web session.
     */
    protected int getDefaultOrgId() {
        // Used for session activation in onCreate, deactivation in onDestroy, the reuse check and
        // the default session launch. An override should return the same value each time so that
        // these calls agree.
        return AppSession.getCurrentOrgId();
    }

    @Override
    protected void initializeViews() {
        // The superclass view setup is deferred to onSessionReady, which returns early until a
        // target address is known. This first prepareSession call only waits for the session
        // manager.
        loadingContainer = findViewById(R.id.Loading_Container);
        prepareSession();
    }

        /**
         * Requests a login token for pendingLaunch. On success it parses the XML response and
         * loads the returned address with its hosts, SSO post data and organization info. On
         * failure it shows a load failure and finishes. With no pending launch it shows a
         * server-error toast and finishes.
         */
        private void fetchLoginToken() {
        final LaunchParams launch = pendingLaunch;
        if (launch == null) {
            Toast.makeText(this, getResources().getString(R.string.wp_generic_servererror), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Cleared before the token request, so a later login-page redirect ends in an error
            // rather than another token request.
            awaitingRedirect = false;
            try {
                WebLoginTokenRequester.requestLoginToken(null, launch.getUrl(),
                        launch.getParameterList(), launch.getUseMyChartLogin(), launch.getOrgId(),
                        new WebLoginTokenRequester.LoginTokenListener() {
                            @Override
                            public void onSuccess(String responseContent, boolean isLogoutToken) {
                                GetLoginTokenResponse response = XmlParserUtil.parse(responseContent, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
                                loadUrlWithHosts(response.getUrl(), response.getAllowedHosts(),
                                        response.isSsoPost(), response.getUriEncodedSsoPostData(), response.getOrganizationInfo());

                            }

                            @Override
                            public void onFailure(HttpResponse response) {
                                handleRequestError(response, true);
                            }
                        }, launch.getForceNewSession(), launch.getRedirectPath());

                // The launch is used up only after the request was issued without an exception; a
                // second call afterwards finds null and finishes.
                pendingLaunch = null;
            } catch (IOException ioe) {
                // Wraps the I/O failure in an HttpResponse so it follows the same failure path as
                // a server-side error.
                HttpResponse response = new HttpResponse();
                response.setException(ioe);
                handleRequestError(response, true);
            }
        }
    }

    private void clearWebCookies() {
        // baseUrl2 is only filled once a valid page has loaded, so this runs with whatever value
        // it holds at destroy time.
        CookieManager2.clearCookies(baseUrl2, true);
    }

    /**
     * Asks the page whether a jQuery 'mobile_back' handler is bound on window. If it is, the event
     * is triggered, which also clears backPending through runJavascript. Otherwise it falls back
     * to web history and then to the workflow buttons.
     */
    private void handleJsBackPress() {
        //Must run on UIThread because evaluateJavascript must be run from main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Checking if web has a mobile_back handler.
                webView.evaluateJavascript(
                        "(function(){if($._data(window, \"events\") && $._data(window, \"events\")['mobile_back']) {return \"true\"}})();",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                // evaluateJavascript passes back the JSON form of the result, so
                                // the string true arrives with its quotes as "\"true\""; an
                                // undefined result never matches.
                                if (!StringHelper.isEmpty(s) && s.equals("\"true\"")) {
                                    runJavascript("javascript:(function(){$afe.jq(window).trigger(\"mobile_back\");})()");
                                } else {
                                    goBackOrExit();
                                }

                            }
                        }
                );
            }
        });

    }

    /**
     * Reuse needs all four checks to pass. For example, active state set up for org 5 while
     * getDefaultOrgId returns 7 gives false, and the launch falls to a login token.
     */
    private boolean canReuseSession(boolean forceNewSession) {
        if (forceNewSession) {
            return false;
        }
        if (!WebSessionState.isActive()) {
            return false;
        }
        if (!WebSessionManager.hasSessionSetUp()) {
            return false;
        }
        return WebSessionState.getOrgId() == getDefaultOrgId();
    }

    /**
     * Matches a same-host login or default.asp address that has no token and is not a logout. A
     * status of ErrorDuringLogin matches on any host, even when baseUrl is null.
     */
    private boolean isSessionUri(Uri u) {
        if(baseUrl!=null) {
            Uri baseUri = Uri.parse(baseUrl);
            if (baseUri != null && baseUri.getHost().equalsIgnoreCase(u.getHost())) {
                if (isLoginRedirect(u)) {
                    return true;
                }
                if (isDefaultRedirect(u)) {
                    return true;
                }
            }
        }
        return hasLoginError(u);
    }

    /**
     * For example, ".../Login" matches, ".../login?token=abc" and ".../login?action=logout" do
     * not. The segment and action comparisons ignore case.
     */
    private boolean isLoginRedirect(Uri u) {
        String path = u.getLastPathSegment();
        if (StringHelper.isEmpty(path)) {
            return false;
        }
        String token = u.getQueryParameter("token");
        String action = u.getQueryParameter("action");

        return path.equalsIgnoreCase("login") && !"logout".equalsIgnoreCase(action) && StringUtils.isNullOrWhiteSpace(token);
    }
    
    /**
     * Same rule as isLoginRedirect but for a last segment of default.asp, for example
     * ".../default.asp" matches and ".../default.asp?action=logout" does not.
     */
    private boolean isDefaultRedirect(Uri u) {
        String path = u.getLastPathSegment();
        if (StringHelper.isEmpty(path)) {
            return false;
        }
        String token = u.getQueryParameter("token");
        String action = u.getQueryParameter("action");

        return path.equalsIgnoreCase("default.asp") && !"logout".equalsIgnoreCase(action) && StringUtils.isNullOrWhiteSpace(token);
    }

    private boolean hasLoginError(Uri u) {
        // A status parameter may repeat; any one equal to ErrorDuringLogin in any case is enough.
        List<String> statuses = u.getQueryParameters("status");
        if (statuses != null) {
            for (String status : statuses) {
                if (!StringUtils.isNullOrWhiteSpace(status)) {
                    if ("ErrorDuringLogin".equalsIgnoreCase(status)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Decides from the last path segment whether a loaded page is an error page. An empty segment
     * is valid. err.asp is invalid, and so is default.asp with neither mode nor action. inside.asp
     * is invalid when the first comma-separated mode value is "error".
     */
    protected boolean isValidPage(String url) {
        Uri u = Uri.parse(url);
        String path = u.getLastPathSegment();
        if (StringHelper.isEmpty(path)) {
            return true;
        }
        String mode = u.getQueryParameter("mode");
        String action = u.getQueryParameter("action");

        if (path.equalsIgnoreCase("err.asp")) {
            return false;
        }
        if (path.equalsIgnoreCase("default.asp") && (mode == null && action == null)) {
            return false;
        }
        //An inside.asp page whose mode starts with error is not valid
        if (path.equalsIgnoreCase("inside.asp") && mode != null) {
            // For example, mode "error,5" gives "error" first and the page is invalid. A mode of
            // only commas splits to zero elements, so the page counts as valid.
            String[] modeParams = mode.split(",");
            if (modeParams.length > 0) {
                return !modeParams[0].equalsIgnoreCase("error");
            }
        }
        return true;
    }

    /**
     * Opens the compose screen, preferring an intent built from the decoded messageinfo parameter
     * and falling back to a customer-service message. It always returns true, so the caller treats
     * the URL as handled.
     */
    private boolean handleComposeMessage(Uri url) {
        Intent messageIntent;
        String messageInfo = url.getQueryParameter("messageinfo");
        if (!StringUtils.isNullOrWhiteSpace(messageInfo)) {
            String decodedMessageInfo = "";
            try {
                // If decoding fails, decodedMessageInfo stays empty and is still passed on, so the
                // null check below decides whether to fall back.
                decodedMessageInfo = URLDecoder.decode(messageInfo, "UTF-8");
                // Restore '+' since URLDecoder turns it into a space
                decodedMessageInfo = decodedMessageInfo.replace(' ', '+');
            } catch (UnsupportedEncodingException ignored) {
            }

            messageIntent = ComposeActivity.getIntentWithMessageInfo(this, decodedMessageInfo);
        } else {
            messageIntent = null;
        }
        if (messageIntent == null) {
            messageIntent = ComposeActivity.getIntentForType(this, Message.MessageType.kMessageTypeCustomerService);
        }
        startActivity(messageIntent);
        return true;
    }

    /** A failed login-token request is a load failure of the page. */
    private void handleRequestError(HttpResponse response, boolean finish) {
        showLoadFailure(finish, response, false);
    }

    /** The user declined a download; the page stays as it is. */
    protected void onDownloadDeclined() {
    }

    /**
     * && short-circuits, so the compose screen is only opened when mode is custsvc in any case.
     */
    private boolean handleComposeMessageUrl(String url) {
        Uri uri = Uri.parse(url);
        return "custsvc".equalsIgnoreCase(uri.getQueryParameter("mode")) && handleComposeMessage(uri);
    }

    /**
     * Runs a "javascript:" URL, or any URL, through loadUrl on the UI thread. Clearing backPending
     * afterwards is what lets the next back press through once a back-related script has run.
     */
    protected void runJavascript(final String js) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(js);
                }
                backPending.set(false);
            }
        });
    }

    /**
     * First points the bridge's navigation callback at this activity: closeWindow finishes it, and
     * getUriPath loads the given path on baseUrl's scheme and host. A reused session then just
     * finishes. Otherwise the page builds the logout link and reports it through getUriPath, or
     * calls closeWindow if makeLink throws.
     */
    protected void logoutAndFinish() {
        if (webAppBridge != null) {
            webAppBridge.setNavigationCallback(new WebAppBridge.NavigationCallback() {
                @Override
                public void onClose() {
                    finish();
                }

                @Override
                public void onNavigate(String url) {
                    Uri uri = Uri.parse(baseUrl);
                    // The path the page reports is appended to the host, for example "https" +
                    // "://" + "host" + "/app/Home/Logout?skipCommunityLogout=1"; any port in
                    // baseUrl is dropped.
                    runJavascript(uri.getScheme() + "://" +uri.getHost() + url);
                }
            });
        }
        if (sessionEstablished) {
            finish();
        } else {
            runJavascript("javascript:(function(){try{" + "makeLink('Home/Logout?skipCommunityLogout=1');" +
                    "}catch(err){" + "Android.closeWindow();" + "}" +
                    "Android.getUriPath(makeLink('Home/Logout?skipCommunityLogout=1'));})()");
        }
    }

    /**
     * backPending is cleared here because a history goBack does not pass through runJavascript.
     */
    protected void goBackOrExit() {
        if (webView.canGoBack()) {
            webView.goBack();
            backPending.set(false);
        } else {
            goBackWorkflow();
        }

    }

    protected void enableGooglePay() {
        // Adds a wallet entry marked supported to the page's wallet list when that list exists;
        // page errors are caught inside the script.
        runJavascript("javascript:(function(){try {if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) " +
                "{$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: true});}} " +
                "catch(err) { return String(err); }})()");
    }

    protected void disableGooglePay() {
        // Same as enableGooglePay but marks the entry unsupported; onSessionReady picks one of the
        // two from the bridge's availability report.
        runJavascript("javascript:(function(){try {if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) " +
                "{$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: false});}} " +
                "catch(err) { return String(err); }})()");
    }

    /**
     * Builds the listener installed when isDownloadSupported is true. Only downloads whose host
     * equals baseUrl's host, ignoring case, get a yes/no prompt. Yes queues a system
     * DownloadManager request built from FileDownloadArgs and shows a toast; no calls
     * onDownloadDeclined. Other hosts are ignored silently.
     */
    protected DownloadListener createDownloadListener() {
        return new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                if(url == null) {
                    return;
                }
                final Uri uri = Uri.parse(url);
                if (uri == null) {
                    return;
                }
                String host = uri.getHost();
                if (!StringHelper.isEmpty(host) && host.equalsIgnoreCase(Uri.parse(baseUrl).getHost())) {


                    downloading = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(JavaScriptWebViewActivity.this);

                    final FileDownloadArgs downloadArgs =
                            new FileDownloadArgs(uri, userAgent, contentDisposition, mimetype, contentLength);
                    // The organization context is captured when the prompt appears and used when
                    // the user confirms.
                    final OrganizationContext orgContext = ContextProvider.get().getContext();

                    builder.setMessage(getString(R.string.wp_webview_download_prompt))
                            .setPositiveButton(getString(R.string.wp_generic_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DownloadManager.Request request = downloadArgs.getDownloadRequest(
                                            JavaScriptWebViewActivity.this, orgContext);
                                    ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                                    Toast.makeText(JavaScriptWebViewActivity.this,
                                            getString(R.string.wp_webview_downloading_toast),
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(getString(R.string.wp_generic_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    onDownloadDeclined();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Runs after either button or a cancel, so downloading is true
                                    // only while the prompt is open.
                                    downloading = false;
                                }
                            });
                    builder.show();
                }
            }
        };
    }

    protected boolean isDownloadSupported() {
        // Hook checked once in onSessionReady; returning false leaves the web view without a
        // download listener and keeps bridge downloads disabled.
        return true;
    }

    @Override
    protected void finishLater() {
        // Before any page has loaded, this finishes at once. After that, the first call marks a
        // back as pending and clicks the continue-later button, or logs out if there is none.
        // Calls made while one is pending are ignored.
        if (!pageLoaded) {
            finish();
        } else if (!backPending.getAndSet(true)) {
            continueLaterIfPresent();
        }
    }

    @Override
    protected void closeActivity() {
        // Before a page has loaded there is no web session to end, so the activity finishes
        // directly; otherwise it goes through logoutAndFinish.
        if (!pageLoaded) {
            finish();
        } else {
            logoutAndFinish();
        }
    }

    /**
     * Sets final result code depending on if the result succeeded.
     *
     * @param didSucceed Whether or not the operation succeeded
     * @param returnIntent Any intent that should be passed back, should be null if unused
     */
    protected void setResultCode(boolean didSucceed, Intent returnIntent) {
        // true maps to RESULT_OK and false to RESULT_CANCELED; the intent is attached only when it
        // is non-null.
        locationRequested = didSucceed;
        int resultCode;
        if (didSucceed) {
            resultCode = Activity.RESULT_OK;
        } else {
            resultCode = Activity.RESULT_CANCELED;
        }

        if (returnIntent != null) {
            setResult(resultCode, returnIntent);
        } else {
            setResult(resultCode);
        }
    }

    /**
     * Sets final result code depending on if the result succeeded.
     *
     * @param didSucceed Whether or not the operation succeeded
     */
    protected void finishWithResult(boolean didSucceed) {
        // Only records the result code, with no intent; it does not call finish itself.
        setResultCode(didSucceed, null);
    }

    /**
     * Returns the javascript query for finding an element that is to be clicked when continuing later in a workflow.
     */
    protected String continueLaterScript() {
        // Count expression used only by checkForContinueLater for the menu decision.
        // continueLaterIfPresent uses its own literal, so an override changes only the menu.
        return "document.getElementsByClassName('button continuelater').length";
    }

    /**
     * Returns the javascript for clicking the element that cancels a workflow.
     */
    protected String cancelWorkflowScript() {
        // The caller wraps this in a function. Indexing [0] with no matching button throws, and
        // the catch then closes the window through the bridge.
        return "try{document.getElementsByClassName('button cancelworkflow')[0].click();}catch(err){Android.closeWindow();}";
    }

    protected String cancelWorkflowCountScript() {
        // Count expression passed to Android.findElement by cancelWorkflowIfPresent to choose
        // between clicking cancel and logoutOnCancel.
        return "document.getElementsByClassName('button cancelworkflow').length";
    }

    protected void checkForContinueLater() {
        // Only runs for menuType 2. The element callback is registered before the script runs, and
        // the page's findElement call then reports back through it. The menu is redrawn only when
        // menuEnabled actually changes.
        if (menuType == 2) {
            webAppBridge.checkElement(new WebAppBridge.ElementCallback() {
                @Override
                public void onFound() {
                    if (!menuEnabled) {
                        menuEnabled = true;
                        refreshOptionsMenu();
                    }
                }

                @Override
                public void onNotFound() {
                    if (menuEnabled) {
                        menuEnabled = false;
                        refreshOptionsMenu();
                    }
                }
            });

            runJavascript("javascript:(function(){Android.findElement(" + continueLaterScript() + ");})()");
        }
    }

    /**
     * Repaint options menu
     */
    protected void refreshOptionsMenu() {
        // Redraws the options menu so shouldShowMenu is asked again.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Back runs this chain: a page mobile_back handler, then web history, then a visible
        // previous-step button, then a cancel-workflow button, and finally logoutOnCancel.
        // backPending stops a second press from starting the chain twice.
        if (!pageLoaded) {
            finish();
        } else if (!backPending.getAndSet(true)) {
            handleJsBackPress();
        }
    }

    protected void closeLightboxes() {
        // Counts 'Popup' elements. When any are found it clicks every visible lightbox overlay;
        // otherwise it continues with goBackWorkflow.
        webAppBridge.checkElement(new WebAppBridge.ElementCallback() {
            @Override
            public void onFound() {
                runJavascript("javascript:(function(){try{$(\".lightbox_overlay:visible\").each(function(" +
                        "index){$(this).click();});}catch(err){Android.closeWindow();}})()");
            }

            @Override
            public void onNotFound() {
                goBackWorkflow();
            }
        });

        runJavascript("javascript:(function(){Android.findElement(document.getElementsByClassName('Popup').length);})()");
    }

    protected void goBackWorkflow() {
        // The probe script returns 1 when some visible previous-step button is not display:none,
        // and 0 otherwise or on error. Found clicks the first such button, since returning false
        // stops the jQuery each. Not found moves on to cancelling the workflow.
        webAppBridge.checkElement(new WebAppBridge.ElementCallback() {
            @Override
            public void onFound() {
                runJavascript("javascript:(function(){" +
                "try{$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')==='none')" +
                "{return;}$(this).click();return false;});}catch(err){Android.closeWindow();}})()");
            }

            @Override
            public void onNotFound() {
                //close workflow here if back was pressed on first step
               cancelWorkflowIfPresent();
            }
        });

        runJavascript("javascript:(function(){Android.findElement((function(){" +
                "try{var n=0;$('.button.previousstep').filter(':visible').each" +
                "(function(){if($(this).css('display')!=='none'){n=1;return;}});return n;}" +
                "catch(err){return 0;}})());})()");
    }

    protected void cancelWorkflowIfPresent() {
        // Found runs cancelWorkflowScript. Not found posts logoutOnCancel to the UI thread.
        webAppBridge.checkElement(new WebAppBridge.ElementCallback() {
            @Override
            public void onFound() {
                runJavascript("javascript:(function(){"
                        + cancelWorkflowScript() + "})()");
            }

            @Override
            public void onNotFound() {
                JavaScriptWebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logoutOnCancel();
                    }
                });
            }
        });

        runJavascript("javascript:(function(){Android.findElement("
                + cancelWorkflowCountScript() + ");})()");

    }

    protected void continueLaterIfPresent() {
        // Found clicks the first continue-later button, or closes the window if clicking throws.
        // Not found posts logoutAndFinish to the UI thread.
        webAppBridge.checkElement(new WebAppBridge.ElementCallback() {
            @Override
            public void onFound() {
                runJavascript("javascript:(function(){try{document.getElementsByClassName" +
                        "('button continuelater')[0].click();" +
                        "}catch(err){Android.closeWindow();}})()");
            }

            @Override
            public void onNotFound() {
                JavaScriptWebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logoutAndFinish();
                    }
                });
            }
        });

        runJavascript("javascript:(function(){Android.findElement(" +
                "document.getElementsByClassName('button continuelater').length);})()");
    }

    /**
     * Consumes an http or https navigation that is a login page or login error. While a redirect
     * is awaited, it retries once through a login token. Otherwise it shows a server-error toast
     * and finishes. Returning true stops the web view from loading that address.
     */
    protected boolean handleSessionError(String url) {
        Uri u = Uri.parse(url);
        if (u != null) {
            String scheme = u.getScheme();
            if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                if (isSessionUri(u)) {
                    if (awaitingRedirect) {
                        awaitingRedirect = false;
                        fetchLoginToken();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.wp_generic_servererror),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean handlePdfUri(Uri url) {
        // mode=custsvc in any case opens the compose screen; every other address goes to the
        // superclass handling.
        if (url.getQueryParameterNames().contains("mode")) {
            String mode = url.getQueryParameter("mode");
            if (mode != null) {
                mode = mode.toLowerCase();
                switch (mode) {
                    case "custsvc":
                        return handleComposeMessage(url);
                }
            }
        }
        return super.handlePdfUri(url);
    }

    protected boolean isLogoutUrl(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        if (StringHelper.isEmpty(path)) {
            return false;
        }
        if (path.equalsIgnoreCase("bye.asp")) {
            return true;
        }
        String queryString = StringHelper.getQueryString(url);
        return queryString.contains("action=logout");
    }

    /**
     * The moworkflow parameter name must match exactly, while its value is compared ignoring case.
     * complete and completeandclose call their hooks; start and other values change nothing.
     */
    protected void handleWorkflowUrl(String url) {
        Uri uri = Uri.parse(url);
        if(uri.getQueryParameterNames().contains("moworkflow")) {
            String param = uri.getQueryParameter("moworkflow");
            if(param.equalsIgnoreCase("complete"))
            {
                onWorkflowComplete(uri);
            }
            else if(param.equalsIgnoreCase("completeandclose"))
            {
                onWorkflowCompleteAndClose(uri);
            }
            else if(param.equalsIgnoreCase("start"))
            {
                uri.toString();
            }
        }


    }

    protected void onWorkflowComplete(Uri uri) {
        // With pageLoaded false, back and close finish directly until the next page load sets it
        // again.
        pageLoaded = false;
    }

    protected void onWorkflowCompleteAndClose(Uri uri) {
        logoutAndFinish();
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        boolean handled;
        handled = handleSessionError(url);
        if (!handled) {
            handled = super.shouldOverrideUrl(view, url);
        }

        if (!handled) {
            if (loggedOut) {
                finish();
            } else {
                loggedOut = isLogoutUrl(url);
                handleWorkflowUrl(url);
            }
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launch lock and session activation happen before super.onCreate runs; onDestroy ends
        // the lock and may deactivate the session.
        WebSessionManager.startJumpTokenLaunchLock();
        WebSessionState.activate(this, getDefaultOrgId());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timeout so it cannot post a server error after destroy.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        WebSessionManager.endJumpTokenLaunchLock();
        // A session that was not reused has its cookies cleared for baseUrl2, while a reused one
        // is deactivated for the same org that onCreate activated.
        if (!sessionEstablished) {
            clearWebCookies();
        } else {
            WebSessionState.deactivate(getApplicationContext(), getDefaultOrgId());
        }
    }

    /**
     * Keeps the web view container's bottom margin in step with the app bar offset.
     *
     * @param appBarLayout The app bar layout that moved.
     * @param verticalOffset The distance the app bar has moved.
     *
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);

        RelativeLayout webViewContainer = findViewById(R.id.wp_web_view_container);

        if (webViewContainer == null) {
            return;
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webViewContainer.getLayoutParams();
        // The bottom margin is the app bar height plus its offset, which is zero when expanded and
        // negative while collapsing. For example, height 168 with offset -56 gives 112, and fully
        // collapsed gives 0.
        params.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
        webViewContainer.requestLayout();
    }

    @Override
    protected void onResume() {
        // Resets the custom-tabs-opened flag whenever this activity comes back to the front.
        if (DeviceUtil.getCustomTabsOpened()) {
            DeviceUtil.setCustomtabsOpened(false);
        }
        super.onResume();
    }

    @Override
    protected void showServerError() {
        // This override also logs out. The timeout and blank-URL paths call the superclass version
        // instead.
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        logoutAndFinish();
    }

    @Override
    protected boolean shouldShowMenu() {
        return menuEnabled;
    }

    @Override
    public void setTitle(CharSequence title) { super.setTitle(title); }

    protected final void prepareSession() {
        // Called from initializeViews and again from loadUrlWithHosts. Each completion runs
        // onSessionReady whatever the succeeded flag says.
        WebSessionManager.prepareForWebViewLaunch(sessionListener = new WebSessionManager.IWebSessionEventListener() {
            @Override
            public void onComplete(boolean succeeded) {
                onSessionReady();
            }
        });
    }

    /**
     * Finishes view setup once baseUrl is known. It shows the organization header if wanted and
     * defaults the allowed hosts to baseUrl's host. It then creates a fresh bridge, installs the
     * download listener and Google Pay callback, and registers the bridge under the name the page
     * scripts call.
     */
    protected void onSessionReady() {
        // Until a login token gives the page's address, there is no page to show; loadUrlWithHosts
        // prepares the session again then.
        if (StringHelper.isEmpty(baseUrl)) {
            return;
        }
        super.initializeViews();
        orgInfoView = (LinearLayout) findViewById(R.id.webview_orgInfoView);
        orgIconView = (ImageView) findViewById(R.id.webview_orgIconView);
        orgNameView = (TextView) findViewById(R.id.webview_orgNameView);
        if (orgInfo.shouldDisplay()) {
            orgInfoView.setVisibility(View.VISIBLE);
            CommunityUtil.loadOrganizationIcon(this, orgInfo, orgIconView);
            orgNameView.setText(orgInfo.getName());
        }
        // Only used when no hosts were added yet, for example for an address loaded without going
        // through loadUrlWithHosts.
        if (allowedHosts == null) {
            Uri uri = Uri.parse(baseUrl);
            if (uri != null) {
                String host = uri.getHost();
                if (!StringHelper.isEmpty(host)) {
                    allowedHosts = new ArrayList<>();
                    allowedHosts.add(host);
                }
            }
        }
        webAppBridge = new WebAppBridge(this);
        if (isDownloadSupported()) {
            webView.setDownloadListener(createDownloadListener());
            webAppBridge.setDownloadsEnabled(true);
        }
        webAppBridge.setGooglePayListener(new IGooglePayListener() {
            @Override
            public void onGooglePayCheckComplete(boolean isGooglePayAvailable) {
                if (isGooglePayAvailable) {
                    enableGooglePay();
                } else {
                    disableGooglePay();
                }
            }
        });
        // The name "Android" must match the page scripts that call Android.findElement,
        // closeWindow and getUriPath.
        webView.addJavascriptInterface(webAppBridge, "Android");
    }

    /**
     * Perform necessary actions on a logout when the 'Cancel' button is pressed.
     */
    protected void logoutOnCancel() {
        // Hook for the last step of the back chain; by default it logs out and finishes.
        logoutAndFinish();
    }

    /**
     * Blank hosts are rejected with false. Others are stored lower-cased in the US locale and
     * appended even when already present.
     */
    protected boolean addAllowedHost(String host) {
        if (StringUtils.isNullOrWhiteSpace(host)) {
            return false;
        }
        if (allowedHosts == null) {
            allowedHosts = new ArrayList<>();
        }
        allowedHosts.add(host.toLowerCase(Locale.US));
        return true;
    }

    /**
     * For an http or https address with providerbio=true, rebuilds the address and tries the
     * compose handling. If that does not apply, it opens the address in a separate web view screen
     * with the current allowed hosts and baseUrl's host. It returns true only when it opens that
     * screen.
     */
    protected boolean handleProviderBio(String url) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                String param = uri.getQueryParameter("providerbio");
                if ("true".equals(param)) {
                    url = CookieManager2.replaceQueryParameter(uri, "providerbio", "true").toString();
                    if (!handleComposeMessageUrl(url)) {
                        MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstance(new DirectUrlArgs(
                                url, allowedHosts, WebUtil.getHostFromUrl(baseUrl)));
                        Intent intent = ComponentActivity.createIntent(getBaseContext(), fragment);
                        startActivity(intent);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        if (StringUtils.isNullOrWhiteSpace(url)) {
            super.showServerError();
            return;
        }

        if (loggedOut) {
            webView.setVisibility(View.GONE);
            finish();
        } else {
            if (!pageLoaded) {
                pageLoaded = true;
            }
            didLoadOnce = true;
            if (!isValidPage(url)) {
                showServerError();
            } else {
                checkForContinueLater();
                if (StringHelper.isEmpty(baseUrl2)) {
                    Uri uri = Uri.parse(url);
                    baseUrl2 = uri.getScheme() + "://" + uri.getHost();
                }
            }
        }
    }

    @Override
    protected void onPageStart(WebView view, String url, Bitmap favicon) {
        if (!loggedOut) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            // A page that has not finished loading within 20 seconds is treated as a server error
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JavaScriptWebViewActivity.super.showServerError();
                        }
                    });
                }
            }, 20 * 1000);
        }
    }

    @Override
    protected void onLoadProgress(WebView view, int progress) {
        if (progress == 100) {

            if (loadingTimer != null) {
                loadingTimer.cancel();
                loadingTimer = null;
            }

            if (loadingContainer.getVisibility() == View.VISIBLE) {
                loadingContainer.setVisibility(View.GONE);
                setWebViewVisible(true);
            }

            view.setClickable(true);
        } else if (loadingTimer == null) {
            view.setClickable(false);
            // Show the loading overlay if the page is still loading after a second
            loadingTimer = new Timer();
            loadingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    JavaScriptWebViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setWebViewVisible(false);
                            loadingContainer.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 1000);
        }
    }

    protected void setWebViewVisible(boolean visible) {
        // Makes the web view visible in both cases; false only dims it to half alpha behind the
        // loading overlay.
        if (webView.getVisibility() != View.VISIBLE) {
            webView.setVisibility(View.VISIBLE);
        }
        webView.setAlpha(visible ? 1.0f : 0.5f);
    }

    @Override
    protected void onLoadError(WebView view, int errorCode, String description, String failingUrl) {
        if (downloading) {
            Log.d("JavaScriptWebView", "ReceivedError called while downloading:" + description);
            return;
        }
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            showLoadFailure(true, new HttpResponse(), false);
        } else {
            showServerError();
        }
    }

    @Override
    protected void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        showServerError();
    }

    protected void startSession(String targetUrl, List<Parameter> urlParameters, boolean useMyChartLogin) {
        // Convenience launch for the default org, with no forced new session and an empty redirect
        // path.
        startSessionForOrg(targetUrl, urlParameters, useMyChartLogin, getDefaultOrgId());
    }

    protected void startSessionForOrg(String targetUrl, List<Parameter> urlParameters, boolean useMyChartLogin, int orgId) {
        // Launch for a given org, with no forced new session and an empty redirect path.
        startSessionFull(targetUrl, urlParameters, useMyChartLogin, orgId, false, "");
    }

    protected void startSessionWithOptions(String targetUrl, List<Parameter> urlParameters, boolean useMyChartLogin,
                                           boolean forceNewSession, String redirectPath) {
        startSessionFull(targetUrl, urlParameters, useMyChartLogin, getDefaultOrgId(), forceNewSession, redirectPath);
    }

    protected void startSessionFull(final String targetUrl, final List<Parameter> urlParameters, final boolean useMyChartLogin,
                                    final int orgId, final boolean forceNewSession, final String redirectPath) {
        pendingLaunch = null;
        WebSessionManager.prepareForWebViewLaunch(launchListener = new WebSessionManager.IWebSessionEventListener() {
            @Override
            public void onComplete(boolean succeeded) {
                pendingLaunch = new LaunchParams(targetUrl, urlParameters, useMyChartLogin,
                        orgId, forceNewSession, redirectPath);
                // This can be true even when reuse is refused, for example when the active state
                // belongs to another org. It still changes how logoutAndFinish and onDestroy
                // behave.
                sessionEstablished = !forceNewSession && WebSessionState.isActive();
                if (canReuseSession(forceNewSession) && sessionEstablished) {
                    UserContext userContext = ContextProvider.get().getContext(
                            AppSession.getUserId(), AppSession.getSessionKey());
                    PatientContext patientContext = ContextProvider.get().getContext(
                            AppSession.getUserId(), AppSession.getSessionKey(),
                            AppSession.getPatientIdForOrg(orgId));
                    // A null parameter list stays null; otherwise each name and value pair is
                    // copied into the core Parameter type.
                    ArrayList<com.brivitra.patientengagement.core.mychartweb.Parameter> corePathParameters = null;
                    if (urlParameters != null) {
                        corePathParameters = new ArrayList<>();
                        for (Parameter param : urlParameters) {
                            corePathParameters.add(new com.brivitra.patientengagement.core.mychartweb.Parameter(
                                    param.getName(), param.getValue()));
                        }
                    }
                    IWebService<GetMyChartUrlResponse> request =
                        WebSessionWebServiceAPIHelper.requestMyChartUrl(
                                new MyChartWebArgs(
                                        userContext, patientContext, targetUrl, corePathParameters));
                    if (request != null) {
                        request.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                            @Override
                            public void onWebServiceComplete (GetMyChartUrlResponse getMyChartUrlResponse) {
                                if (StringUtils.isNullOrWhiteSpace(getMyChartUrlResponse.getRedirectURL())) {
                                    fetchLoginToken();
                                } else {
                                    // Set before loading so handleSessionError knows a login-page
                                    // landing here should retry with a login token.
                                    awaitingRedirect = true;
                                    loadUrlWithHosts(getMyChartUrlResponse.getRedirectURL(),
                                            getMyChartUrlResponse.getAllowedHosts(), false, "", null);
                                }
                            }
                        }).setErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException webServiceFailedException) {
                                fetchLoginToken();
                            }
                        }).run();
                    } else {
                        fetchLoginToken();
                    }
                } else {
                    fetchLoginToken();
                }
            }
        });

    }

    protected void loadUrlWithHosts(String targetUrl, List<String> allowedHosts,
                                             boolean ssoPost, String uriEncodedSsoPostData,
                                             OrganizationInfo orgInfo) {
        if (orgInfo != null) {
            this.orgInfo = orgInfo;
        }
        if (allowedHosts != null) {
            for (String host : allowedHosts) {
                addAllowedHost(host);
            }
        }
        baseUrl = targetUrl;
        addAllowedHost(Uri.parse(targetUrl).getHost());
        if (ssoPost) {
            // postData is only replaced for an SSO post; other loads keep whatever value it
            // already had.
            postData = uriEncodedSsoPostData;
        }
        if (!StringHelper.isEmpty(baseUrl)) {
            prepareSession();
        } else {
            showServerError();
        }
    }
}
