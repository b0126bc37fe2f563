/*
 * Routes every navigation, resource request and download in a web view that shows a MyChart site,
 * handing each to a callback on the Client it was built with. Navigations first pass through
 * convertDestinationRedirect and then whereIsThisTakingMe. The Destination that comes back picks
 * the Client call, and any navigation marked handled stops the web view's own load. Requests for
 * webblobfile.asp on the MyChart host are probed with a HEAD request: PDFs go to the Client, and
 * HTML is streamed through a kept connection that onPageFinished closes. Each page start arms a 20
 * second timer that calls Client.onTimeout unless onPageFinished or stopTimer cancels it first.
 * setMyChartHost and setAllowedHosts should be called before URLs are classified.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

class MyChartWebViewClient extends WebViewClient implements DownloadListener {

    private static final String BYE_PAGE = "bye.asp";
    private static final String DEFAULT_PAGE = "default.asp";
    private static final String ERROR_PAGE = "err.asp";
    private static final String INSIDE_PAGE = "inside.asp";
    private static final String HOMEPAGE_PAGE = "home";
    private static final String LOGIN_PAGE = "login";

    private static final String DESTINATION_KEY = "destination";
    private static final String ACTION_KEY = "action";
    private static final String TOKEN_KEY = "token";
    private static final String MOPARAM_KEY = "moworkflow";
    private static final String MODE_KEY = "mode";

    private static final String ACTION_VALUE_LOGOUT = "logout";

    private static final String MODE_VALUE_ERROR = "error";

    private static final long PAGE_TIMEOUT = 20000L;

    /**
     * Result of whereIsThisTakingMe; the private shouldOverrideUrlLoading switch maps each value
     * to one Client callback.
     */
    enum Destination {
        MyChartWebsite,
        OtherAllowedWebsite,
        DisallowedWebsite,
        AllowedPdf,
        DisallowedPdf,
        ExternalApp,
        LoginRedirect,
        Error,
        EpicHttp,
    }

    /**
     * Callbacks through which all routing decisions leave this class; the boolean-returning
     * shouldOverrideUrlLoadingInMyChart lets the host decide whether a navigation is consumed.
     */
    interface Client {
        boolean shouldOverrideUrlLoadingInMyChart(Uri destination, boolean isMyChartWebsite);
        void onHttpError();
        void onMyChartLoginRedirect();
        void launchInExternalApp(@NonNull Uri destination);
        void launchInExternalBrowser(@NonNull Uri destination);
        void launchAllowedPdf(@NonNull Uri pdfLocation);
        void logoutAndClose();
        void onTimeout();
        void onPageStarted(@Nullable String url);
        void onPageFinished(@Nullable String url);
        void onPageCommitVisible(@Nullable String url);
        void onMyChartError();
        void downloadFile(@NonNull FileDownloadArgs args);
        void launchEpicHttpInMyChart(@NonNull Uri destination);
        boolean isShowingWebBlobHtmlFile();
        void setIsShowingWebBlobHtmlFile(boolean isShowing);
    }
    private final Client _client;
    /**
     * Compared case-insensitively against each URL's host to decide whether the URL belongs to the
     * MyChart site.
     */
    private String _myChartHost = "";
    private List<String> _allowedHosts = new ArrayList<>();
    /**
     * One timer per page load; onPageStarted replaces it, and onPageFinished and stopTimer cancel
     * it.
     */
    private Timer _timeoutTimer;
    /**
     * Kept open between shouldInterceptRequest and onPageFinished because its input stream is the
     * body of the WebResourceResponse the web view is still reading.
     */
    private HttpURLConnection _webBlobFileHtmlConnection;

    MyChartWebViewClient(Client client) {
        _client = client;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
        // Older string-based overload; parses the URL and joins the same routing as the
        // request-based overload.
        return shouldOverrideUrlLoading(webView, Uri.parse(urlString));
    }


    @TargetApi(21)
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        return shouldOverrideUrlLoading(webView, request.getUrl());
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri requestUrl = request.getUrl();
        // Only MyChart-host URLs whose lowercased text contains "webblobfile.asp?" are probed; all
        // other requests fall through to the default handling at the end.
        if (isMyChartSite(requestUrl) && requestUrl.toString().toLowerCase().contains("webblobfile.asp?")) {
            // Costs an extra HEAD round trip per matching request; a null result (non-200 or I/O
            // failure) matches neither branch, so the request loads normally.
            final String webBlobFileMimeType = getWebBlobFileMimeType(requestUrl);
            if (isMimeTypePdf(webBlobFileMimeType)) {
                // Stop loading the PDF in the web view and hand it to the PDF handler instead.
                view.post(view::stopLoading);
                _client.launchAllowedPdf(request.getUrl());
                // An empty body gives the web view nothing to render while the Client shows the
                // PDF.
                return new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[0]));
            } else if (isMimeTypeHtml(webBlobFileMimeType)) {
                // Only one HTML blob connection is tracked, so any earlier one is dropped before
                // it is replaced.
                if (_webBlobFileHtmlConnection != null) {
                    _webBlobFileHtmlConnection.disconnect();
                }
                try {
                    URL url = new URL(request.getUrl().toString());
                    _webBlobFileHtmlConnection = (HttpURLConnection) url.openConnection();
                    _webBlobFileHtmlConnection.setRequestMethod("GET");
                    _webBlobFileHtmlConnection.connect();

                    // On a non-200 status the method falls through to super, and the open
                    // connection stays in the field until the next intercept or onPageFinished.
                    if (_webBlobFileHtmlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        _client.setIsShowingWebBlobHtmlFile(true);
                        // The stream is left open here because the web view reads it after this
                        // method returns; the charset is passed as null.
                        return new WebResourceResponse(webBlobFileMimeType, null, _webBlobFileHtmlConnection.getInputStream());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Cancelling the previous timer ensures only the latest page's timeout can fire.
        if (_timeoutTimer != null) {
            _timeoutTimer.cancel();
        }
        _timeoutTimer = new Timer();
        _timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the callback is posted back to the
                // view's thread.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        _client.onTimeout();
                    }
                });
            }
        }, PAGE_TIMEOUT);
        _client.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        if (_timeoutTimer != null) {
            _timeoutTimer.cancel();
        }
        Uri teFinishedPageUri = Uri.parse(url);
        // A finished page that is the error page or the bare home page is reported as an error
        // instead of a finish; for example .../inside.asp with no query makes isMyChartHomePage
        // true, so onMyChartError is called.
        if (isMyChartError(teFinishedPageUri) || isMyChartHomePage(teFinishedPageUri)) {
            _client.onMyChartError();
        } else {
            _client.onPageFinished(url);
        }
        // Releases the HTML blob connection once the page that consumed its stream has finished.
        if (_webBlobFileHtmlConnection != null) {
            try {
                _webBlobFileHtmlConnection.getInputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _webBlobFileHtmlConnection.disconnect();
            _webBlobFileHtmlConnection = null;
        }
    }

    @TargetApi(23)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        _client.onPageCommitVisible(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Every reported load error is forwarded as onHttpError, whichever request failed.
        _client.onHttpError();
    }


    /**
     * This WebView has a download listener to handle clicks on anchor tags that are downloadable links. In those cases, this method is triggered instead of shouldInterceptRequest or shouldLoadUrlOverride.
     */
    @Override
    public void onDownloadStart(String urlString, String userAgentString, String contentDesposition, String mimeType, long contentLength) {
        // Null URLs and unparsable results are ignored, so the Client never receives a download
        // without a location.
        if (urlString == null) { return; }
        Uri pdfLocation = Uri.parse(urlString);
        if (pdfLocation == null) { return; }
        FileDownloadArgs downloadArgs = new FileDownloadArgs(pdfLocation, userAgentString, contentDesposition, mimeType, contentLength);
        _client.downloadFile(downloadArgs);
    }


    /**
     * Urls on the given MyChart host are kept in the MyChart webview instead of being opened in an external app.
     *
     * @param host the domain (or ip address) of the MyChart website.
     */
    void setMyChartHost(String host) {
        _myChartHost = host;
    }


    /**
     * Replaces the whole list rather than merging with earlier hosts.
     */
    void setAllowedHosts(Collection<String> allowedHosts) {
        _allowedHosts.clear();
        _allowedHosts.addAll(allowedHosts);
    }


    /**
     * Returns a copy, so callers cannot change the list used for routing, and duplicate hosts
     * collapse.
     */
    Set<String> getAllowedHosts() {
        return new HashSet<>(_allowedHosts);
    }


    /**
     * @return a Destination enumeration item that can be used to determine which behavior to execute on a given Uri
     */
    Destination whereIsThisTakingMe(Uri destination) {
        if (destination.toString().toLowerCase().startsWith("epichttp://")) {
            return Destination.EpicHttp;
        } else if (!URLUtil.isNetworkUrl(destination.toString())) {
            return Destination.ExternalApp;
        } else if (destination.toString().toLowerCase().endsWith(".txt")) {
            return Destination.DisallowedWebsite;
        } else if (isMyChartSite(destination)) {
            // Within the MyChart host, the error test beats the login test, which beats the PDF
            // test, so err.asp is Error even if its URL ends in .pdf.
            if (isMyChartError(destination)) {
                return Destination.Error;
            } else if (isLoginPage(destination)) {
                return Destination.LoginRedirect;
            } else if (isPdf(destination)) {
                return Destination.AllowedPdf;
            } else {
                return Destination.MyChartWebsite;
            }
        } else if (isHostInAllowedList(destination)) {
            // A PDF on an allowed host is handed over like a MyChart PDF; anything else on that
            // host may stay in the web view.
            if (isPdf(destination)) {
                return Destination.AllowedPdf;
            } else {
                return Destination.OtherAllowedWebsite;
            }
        } else {
            return Destination.DisallowedWebsite;
        }
    }


    /**
     * Nulling the field after cancelling leaves nothing for a later onPageFinished to cancel.
     */
    void stopTimer() {
        if (_timeoutTimer != null) {
            _timeoutTimer.cancel();
            _timeoutTimer = null;
        }
    }

    //region Private helper functions
    private boolean shouldOverrideUrlLoading(WebView view, Uri destination) {
        // Conversion runs first, so a MyChart URL carrying a destination parameter becomes a geo:
        // URI, which is not a network URL and so is classified as ExternalApp.
        destination = convertDestinationRedirect(destination);
        boolean handled = false;
        switch (whereIsThisTakingMe(destination)) {
            case MyChartWebsite:
                handled = _client.shouldOverrideUrlLoadingInMyChart(destination, true);
                break;

            case EpicHttp:
                _client.launchEpicHttpInMyChart(destination);
                handled = true;
                break;

            case OtherAllowedWebsite:
                handled = _client.shouldOverrideUrlLoadingInMyChart(destination, false);
                break;

            case DisallowedWebsite:
                _client.launchInExternalBrowser(destination);
                handled = true;
                break;

            case AllowedPdf:
                _client.launchAllowedPdf(destination);
                handled = true;
                break;

            case DisallowedPdf:
            case ExternalApp:
                _client.launchInExternalApp(destination);
                handled = true;
                break;

            case Error:
                _client.onMyChartError();
                handled = true;
                break;

            case LoginRedirect:
                // The token and action are read again here because isLoginPage only reports that
                // one of several login conditions matched.
                final String destinationPage = destination.getLastPathSegment();
                final String token = destination.getQueryParameter(TOKEN_KEY);
                final String action = destination.getQueryParameter(ACTION_KEY);
                final boolean isLogoutAction = !StringUtils.isNullOrWhiteSpace(action) && ACTION_VALUE_LOGOUT.equalsIgnoreCase(action);
                boolean isDefaultPage = false;

                if (!StringUtils.isNullOrWhiteSpace(destinationPage) && DEFAULT_PAGE.equalsIgnoreCase(destinationPage)) {
                    isDefaultPage = true;
                }
                // Logout wins over everything else; otherwise default.asp with no token is left to
                // the Client, and every other login match, such as bye.asp, triggers
                // onMyChartLoginRedirect.
                if (isLogoutAction) {
                    _client.logoutAndClose();
                    handled = true;
                } else if (!isDefaultPage || !StringUtils.isNullOrWhiteSpace(token)) {
                    _client.onMyChartLoginRedirect();
                    handled = true;
                } else {
                    handled = _client.shouldOverrideUrlLoadingInMyChart(destination, true);
                }
                break;
            default:
        }
        // Stopping the load keeps the web view from also navigating to a URL the Client has
        // already taken over.
        if (handled) {
            view.stopLoading();
        }
        return handled;
    }

    /**
     * This method check if the uri is pointing to Maps. If it is handle the situation and try to open in external app.  Otherwise it returns the same uri passed.
     *
     * @param initialDestination The initial destination from which the redirect will be executed
     * @return new geo Uri if the destination was a maps redirect otherwise the initial uri
     */
    private Uri convertDestinationRedirect(Uri initialDestination) {
        // Only MyChart URLs with a destination query parameter are rewritten; all others are
        // returned unchanged.
        if (isMyChartSite(initialDestination)) {
            Set<String> params = initialDestination.getQueryParameterNames();
            if (params.contains(DESTINATION_KEY)) {
                //E-Visit forms have the string "destination=" in the url and shouldn't be converted
                if (!StringUtils.isNullOrWhiteSpace(initialDestination.toString()) && initialDestination.toString().toLowerCase().contains("askfrompatientinitiated?destination")) {
                    return initialDestination; //do not modify this destination
                }

                String query = initialDestination.getQueryParameter(DESTINATION_KEY);
                if (query != null) {
                    // Spaces in the destination value become '+' before it is placed in the q
                    // parameter of the new geo: URI.
                    query = query.replaceAll(" ", "+");
                }
                initialDestination = new Uri.Builder()
                        .scheme("geo")
                        .appendQueryParameter("q", query)
                        .build();
            }
        }
        return initialDestination;
    }

    /**
     * URIs with no host, such as mailto: links, never count as the MyChart site.
     */
    private boolean isMyChartSite(Uri url) {
        if (url == null) return false;
        if (url.getHost() == null) return false;
        return url.getHost().equalsIgnoreCase(_myChartHost);
    }

    private boolean isPdf(Uri uri) {
        return uri.toString().toLowerCase().endsWith(".pdf");
    }

    private boolean isMyChartError(Uri destination) {
        String path = destination.getLastPathSegment();
        String mode = null;
        // getQueryParameter throws on non-hierarchical URIs, so mode stays null for those.
        if (destination.isHierarchical()) {
            mode = destination.getQueryParameter(MODE_KEY);
        }
        if (path == null) return false;
        if (path.equalsIgnoreCase(ERROR_PAGE)) {
            return true;
        } else if (path.equalsIgnoreCase(INSIDE_PAGE) && mode != null) {
            String[] modeParts = mode.split(",");
            if (modeParts.length > 0 && modeParts[0].equalsIgnoreCase(MODE_VALUE_ERROR)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLoginPage(Uri destination) {
        if (!isMyChartSite(destination)) {
            return false;
        }
        String path = destination.getLastPathSegment();
        if (StringUtils.isNullOrWhiteSpace(path)) {
            return false;
        }
        String token = null;
        String action = null;
        if (destination.isHierarchical()) {
            token = destination.getQueryParameter(TOKEN_KEY);
            action = destination.getQueryParameter(ACTION_KEY);
        }

        // Order matters: bye.asp and a logout action match even when a token is present, but
        // otherwise a non-blank token stops login.asp or default.asp from matching.
        if (path.equalsIgnoreCase(BYE_PAGE)) { //goodbye page
            return true;
        } else if (ACTION_VALUE_LOGOUT.equalsIgnoreCase(action)) { //logout action param
            return true;
        } else if (!StringUtils.isNullOrWhiteSpace(token)) { //contains the sso token param
            return false;
        } else if (path.equalsIgnoreCase(LOGIN_PAGE)) { //login page
            return true;
        } else if (path.equalsIgnoreCase(DEFAULT_PAGE)) { //default page
            return true;
        }

        return false;
    }

    /**
     * The WebView may set the url for the homepage, but since it will redirect to it
     * immediately we do not want to respect that change when it comes.  Additionally if it is
     * present, the MO Workflow parameter should also be ignored.
     * They can both be represented with the inside.asp without any query parameters
     * This method handles finding and cataloging these few scenarios to prevent this behavior
     */
    private boolean isMyChartHomePage(Uri destinationUri) {
        String path = destinationUri.getLastPathSegment();
        String mode = null;
        String action = null;
        String moWorkflow = null;
        if (destinationUri.isHierarchical()) {
            mode = destinationUri.getQueryParameter(MODE_KEY);
            action = destinationUri.getQueryParameter(ACTION_KEY);
            moWorkflow = destinationUri.getQueryParameter(MOPARAM_KEY);
        }

        if (StringUtils.isNullOrWhiteSpace(path)) {
            return false;
        }

        // inside.asp matches only with none of mode, action or moworkflow present; home matches
        // unless moworkflow is completeandclose, for example home?moworkflow=completeandclose
        // returns false.
        boolean isInsideAsp = path.equalsIgnoreCase(INSIDE_PAGE) && mode == null && action == null && moWorkflow == null;
        boolean isHomePage = path.equalsIgnoreCase(HOMEPAGE_PAGE);
        boolean isMOCompleteAndCloseMode = moWorkflow != null && moWorkflow.equalsIgnoreCase("completeandclose");
        return isInsideAsp || (isHomePage && !isMOCompleteAndCloseMode);
    }

    private boolean isHostInAllowedList(Uri uri) {
        if (isMyChartSite(uri)) {
            return true;
        }
        // Enforce allowed hosts
        return !WebUtil.applicationShouldHandleUrlWithAllowedHosts(uri.toString(), _allowedHosts);
    }

    // A content type may carry parameters ("text/html; charset=utf-8"); only the type is compared.
    private boolean isMimeTypePdf(@Nullable String mimeType) {
        return mimeType != null && mimeType.split(";")[0].trim().equalsIgnoreCase("application/pdf");
    }

    private boolean isMimeTypeHtml(@Nullable String mimeType) {
        return mimeType != null && mimeType.split(";")[0].trim().equalsIgnoreCase("text/html");
    }

    /**
     * Sends a HEAD request and returns the Content-Type header only on HTTP 200; other statuses
     * and I/O failures give null, and the connection is always disconnected.
     */
    @Nullable
    private String getWebBlobFileMimeType(@NonNull Uri webBlobUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(webBlobUrl.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return connection.getContentType();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
    //endregion

    public boolean testIsMyChartHomePage(Uri destination) {
        return isMyChartHomePage(destination);
    }
}
