/*
 * Hosts an external web page in a WebView under a toolbar, loading the launch URL by GET with
 * login token headers, by POST when post data is given, or offering it to the browser instead.
 * Link clicks go through shouldOverrideUrl, which keeps ordinary http(s) pages in the view and
 * sends browser-bound URLs to a confirm dialog, .pdf links to the PDF viewer, the custom deep-link
 * scheme to the deep-link component and other schemes to external apps. Same-host requests that
 * look like documents are checked with a HEAD request, so PDFs open in the viewer and HTML is
 * streamed through a kept connection. The page's file chooser and geolocation prompts are
 * connected to the app's file-type picker and to the permission and location-settings flows. Their
 * pending callbacks are held in fields until a result arrives.
 */
package epic.mychart.android.library.customactivities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.LocationSettingsChecker;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.location.LocationConfigProvider;
import epic.mychart.android.library.location.settings.LocationSettingsCallback;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.BinaryUtil;
import epic.mychart.android.library.utilities.CookieManager2;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.UriUtil;
import epic.mychart.android.library.webapp.WebLoginTokenRequester;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

/**
 * A web view activity meant to hold and display an external website.
 */
public class TitledWebViewActivity extends TitledMyChartActivity implements LocationListener, FileUtil.FileChooserTypeSelectionListener, LocationSettingsCallback
{

    // Instance variables
    protected WebView webView = null;
    /**
     * baseUrl is the first page loaded and the host reference for isSameHostRequest. outUrl holds
     * the URL waiting on the browser confirm dialog and is reset to empty once any dialog answer
     * arrives.
     */
    protected String baseUrl, outUrl;
    /**
     * Set once a page finishes or a navigation is left to the WebView. The dialog handlers finish
     * the activity only while this is false, so declining the browser for the launch URL closes
     * the screen.
     */
    protected boolean didLoadOnce = false;
    /**
     * Chooses the menu that onCreateOptionsMenu inflates: 1 close, 2 finish later, 3 help, 4 back.
     * Any other value, including the default 0, adds no item.
     */
    protected int menuType;
    /**
     * Null unless a non-empty list came in the launch intent or saved state. It is passed to
     * WebUtil when deciding whether a URL goes to the browser.
     */
    protected ArrayList<String> allowedHosts = null;
    /**
     * When postData is non-empty, the first load is a POST. When title is non-empty, it replaces
     * page titles in the toolbar.
     */
    protected String postData = null, title = null;
    /**
     * The origin and callback are stored only after the location permission is granted. The
     * location-settings callbacks later answer the page through them.
     */
    protected String pendingGeoOrigin = null;
    protected GeolocationPermissions.Callback geoCallback = null;
    protected LocationManager locationManager = null;
    protected boolean locationRequested = false;
    /**
     * Temporary file that the camera writes into. onFileChooserResult reads it back when the
     * request code maps to ImageTaker.
     */
    private Uri cameraImageUri;
    /**
     * The WebView's file chooser callback, held from startFileChooser until cancelFileChooser or
     * onFileChooserResult hands it a Uri array and clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * The page's accepted MIME types, reused when building the image and video chooser intents.
     */
    private String[] acceptTypes;
    /**
     * GET connection whose input stream becomes the body of an intercepted HTML response. It is
     * kept so the next interception and onPageFinished can close it.
     */
    private HttpURLConnection documentConnection;

    //region Handle MIME discovery from URL
    private boolean isHtmlMimeType(String mimeType) {
        // Exact case-insensitive match only, so a header value with parameters such as "text/html;
        // charset=utf-8" does not count as HTML.
        return mimeType != null && mimeType.equalsIgnoreCase("text/html");
    }
    private boolean isPdfMimeType(String mimeType) {
        // Same exact comparison as isHtmlMimeType, applied to the PDF type.
        return mimeType != null && mimeType.equalsIgnoreCase("application/pdf");
    }
    //endregion

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_web_view_with_toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Extras are read only when an intent is present. Otherwise baseUrl stays null and
        // setupWebView finishes the activity.
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent != null) {
            readLaunchExtras(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        if (shouldShowMenu()) {
            // The findItem check keeps a recreated menu from getting a second copy of the same
            // item.
            switch (menuType) {
                case 1:
                    if (menu.findItem(R.id.wp_webview_close) == null)
                    {
                        MenuInflater inflater = getMenuInflater();
                        inflater.inflate(R.menu.wp_web_view_close, menu);
                    }
                    break;
                case 2:
                    if (menu.findItem(R.id.wp_webview_finishlater) == null)
                    {
                        MenuInflater inflater = getMenuInflater();
                        inflater.inflate(R.menu.wp_web_view_finish_later, menu);
                    }
                    break;
                case 3:
                    if (menu.findItem(R.id.wp_webview_help) == null)
                    {
                        MenuInflater inflater = getMenuInflater();
                        inflater.inflate(R.menu.wp_web_view_help, menu);
                    }
                    break;
                case 4:
                    if (menu.findItem(R.id.wp_webview_back) == null)
                    {
                        MenuInflater inflater = getMenuInflater();
                        inflater.inflate(R.menu.wp_web_view_back, menu);
                    }
                    break;
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        // Back steps through the WebView's history first. The default behavior runs only when
        // there is nothing left to go back to.
        if(this.webView != null && this.webView.canGoBack())
            this.webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Runs only when the activity is truly ending, not when it is destroyed for a
        // configuration change.
        if (isFinishing()) {
            DeviceUtil.onActivityFinishing(this);
        }

        super.onDestroy();

        // if we have a web view, stop loading then destroy
        if (this.webView != null) {
            // Loading is stopped before destroy so no callbacks arrive on a destroyed view.
            this.webView.stopLoading();
            this.webView.destroy();
        }
    }

    @Override
    protected void restoreState(Bundle savedState)
    {
        // Keys mirror saveState. The allowedHosts cast is unchecked and yields null when null was
        // saved.
        baseUrl = savedState.getString("epic.mychart.android.library.customactivities.TitledWebViewActivity#baseurl");
        outUrl = savedState.getString("epic.mychart.android.library.customactivities.TitledWebViewActivity#outurl");
        didLoadOnce = savedState.getBoolean("epic.mychart.android.library.customactivities.TitledWebViewActivity#didloadonce");
        postData = savedState.getString("epic.mychart.android.library.customactivities.TitledWebViewActivity#postdata");
        allowedHosts = (ArrayList<String>) savedState.getSerializable("epic.mychart.android.library.customactivities.TitledWebViewActivity#allowedhosts");
    }

    @Override
    protected void saveState(Bundle stateToSave)
    {
        stateToSave.putString("epic.mychart.android.library.customactivities.TitledWebViewActivity#baseurl", baseUrl);
        stateToSave.putString("epic.mychart.android.library.customactivities.TitledWebViewActivity#outurl", outUrl);
        stateToSave.putBoolean("epic.mychart.android.library.customactivities.TitledWebViewActivity#didloadonce", didLoadOnce);
        // A missing key reads back as null in restoreState, so skipping a null postData restores
        // the same value.
        if (postData != null)
            stateToSave.putString("epic.mychart.android.library.customactivities.TitledWebViewActivity#postdata", postData);
        stateToSave.putSerializable("epic.mychart.android.library.customactivities.TitledWebViewActivity#allowedhosts", allowedHosts);
    }

    /**
     * Content is treated as loaded and ready at once, with nothing to retain or retry, because the
     * WebView fetches its own data.
     */
    @Override
    protected boolean hasLoadedContent() {
        return true;
    }

    @Override
    protected boolean isDataReady() {
        return true;
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onDataUnavailable()
    {
    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected boolean isRetryable(Object exception) {
        return false;
    }

    /**
     * Reads extras from the Intent used to launch this Activity.
     * @param i The Intent used to launch this Activity
     */
    protected void readLaunchExtras(Intent i)
    {
        // The URL is passed through CookieManager2.prepareUrl before being stored, and every later
        // host check uses the prepared form.
        baseUrl = CookieManager2.prepareUrl(i.getStringExtra("titled web url"));
        title = i.getStringExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#title");
        menuType = i.getIntExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#button", 0);
        ArrayList<String> hosts = i.getStringArrayListExtra("titled web allowed hosts");
        // The hosts are copied only when the list is non-empty, so an empty extra leaves
        // allowedHosts null.
        if (hosts != null && !hosts.isEmpty()) {
            allowedHosts = new ArrayList<>(hosts.size());
            allowedHosts.addAll(hosts);
        }
        postData = i.getStringExtra("titled web post data");
    }

    /**
     * Sets up and loads the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void setupWebView()
    {
        if (StringHelper.isNullOrEmpty(baseUrl))
        {
            // Invalid URL.  Then we're done here.
            finish();
            return;
        }
        // When WebUtil answers true for the launch URL, the WebView is never set up and only the
        // confirm dialog shows. Because didLoadOnce is still false, either answer then finishes
        // the activity.
        if (WebUtil.applicationShouldHandleUrlWithAllowedHosts(baseUrl, allowedHosts)) {
            outUrl = baseUrl;
            showConfirmDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, outUrl, getString(R.string.app_name));
        } else {
            if (!StringHelper.isNullOrEmpty(title)) {
                setTitle(title);
            }
            // Find the WebView
            webView = findViewById(R.id.WebView_WebView);
            WebSettings settings = webView.getSettings();
            // JavaScript and zoom come from overridable hooks. Mixed content is allowed in
            // compatibility mode, DOM storage is on and the HTTP cache is bypassed.
            settings.setJavaScriptEnabled(isJavaScriptEnabled());
            settings.setBuiltInZoomControls(isBuiltInZoomEnabled());
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            settings.setDomStorageEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            WebChromeClient chromeClient = createChromeClient();
            // A subclass may return null from either factory, which leaves the WebView's default
            // client in place.
            if (chromeClient != null) {
                webView.setWebChromeClient(chromeClient);
            }

            WebViewClient viewClient = createWebViewClient();
            if (viewClient != null) {
                webView.setWebViewClient(viewClient);
            }

            // getBytes uses the platform default charset for the POST body.
            if (StringHelper.isNullOrEmpty(postData))
                webView.loadUrl(baseUrl, WebLoginTokenRequester.getRequestHeaders());
            else
                webView.postUrl(baseUrl, postData.getBytes());

            // This listener removes itself on the first layout pass, so the scroll listener below
            // is added only once.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = webView.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    obs.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            if (appBarLayout != null && toolbar != null) {
                                int scroll = webView.getScrollY();
                                // The first scroll below the top while sessionActive is false
                                // collapses the app bar with animation. Setting the flag stops
                                // later scrolls from collapsing it again.
                                if (webView.getScrollY() > 0 && !sessionActive) {
                                    sessionActive = true;
                                    appBarLayout.setExpanded(false, true);
                                }
                            }
                        }
                    });
                }
            });
            findViewById(R.id.Loading_Container);
        }
    }

    /**
     * Creates the chrome client used by the web view to respond to the user.
     * @return The chrome client used by the web view.
     */
    protected WebChromeClient createChromeClient()
    {
        // Each callback forwards to a hook on the activity, so subclasses change behavior by
        // overriding those hooks rather than the client.
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                TitledWebViewActivity.this.onLoadProgress(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String t) {
                super.onReceivedTitle(view, t);
                // Below API 23 the HTTP error callback is not available, so titles are matched for
                // a standalone 4xx/5xx code. "404 Not Found" matches, but "Room 4512" does not,
                // because the digits around 451 and 512 break the bounds. A match shows a toast
                // and finishes. Otherwise the page title is used only when no fixed title was
                // given.
                if (Build.VERSION.SDK_INT < 23 && (t.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || t.equalsIgnoreCase("Service Unavailable"))) {
                    showServerError();
                }
                else if (StringHelper.isNullOrEmpty(title)) {
                    setTitle(t);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returns false when the page gives no accept types, so the WebView treats the
                // chooser as not handled.
                return startFileChooser(filePathCallback, fileChooserParams.getAcceptTypes());
            }

            @Override
            public void onReceivedIcon(WebView webView, Bitmap icon) {
                super.onReceivedIcon(webView, icon);

                if (actionBar != null) {
                    // The page's favicon becomes the toolbar logo.
                    actionBar.setLogo(new BitmapDrawable(getResources(), icon));
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
            {
                requestGeolocationPermission(TitledWebViewActivity.this, origin, callback);
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // A script closing its window ends the whole activity.
                finish();
            }
        };
    }

    /**
     * Creates the web view client used by the web view to respond to the web view's changes modify the behaviour.
     * @return The web view client used by the activity.
     */
    protected WebViewClient createWebViewClient()
    {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view,String url) {
                super.onPageFinished(view,url);
                // The hook runs first so didLoadOnce is set before the document connection is
                // released.
                TitledWebViewActivity.this.onPageLoaded(view, url);

                if (documentConnection != null)
                {
                    try {
                        // Closing the stream and then disconnecting releases the connection opened
                        // for an intercepted HTML document.
                        documentConnection.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    documentConnection.disconnect();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                TitledWebViewActivity.this.onPageStart(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // The older error callback forwards every failure, not only failures on the main
                // URL.
                TitledWebViewActivity.this.onLoadError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                TitledWebViewActivity.this.onSslError(view, handler, error);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only errors on the exact launch URL, compared without case, reach onHttpError.
                // Errors on subresources or redirected URLs are ignored.
                if(baseUrl != null
                        && request.getUrl() != null
                        && request.getUrl().toString().equalsIgnoreCase(baseUrl))
                {
                    TitledWebViewActivity.this.onHttpError(view, request, errorResponse);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (baseUrl != null
                        && request.getUrl() != null
                        && request.getUrl().toString().equalsIgnoreCase(baseUrl))
                {
                    TitledWebViewActivity.this.onLoadError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                // An Enter key the page did not consume hides the soft keyboard and moves focus
                // within the WebView.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                    webView.requestFocus(View.FOCUS_DOWN);
                }
                super.onUnhandledKeyEvent(view, event);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // shouldInterceptRequest runs off the main thread, which is why the blocking HEAD
                // and GET calls inside interceptDocumentRequest can run here. Requests to other
                // hosts are never intercepted.
                if (!isSameHostRequest(request)) {
                    return super.shouldInterceptRequest(view, request);
                } else {
                    WebResourceResponse response = interceptDocumentRequest(request);
                    if (response != null) {
                        // Only the HTML branch of interceptDocumentRequest sets a MIME type. Any
                        // other non-null response is the empty PDF placeholder.
                        if(isHtmlMimeType(response.getMimeType())) {
                            return response;
                        } else {
                            // WebView methods must run on the main thread, so stopLoading is
                            // posted to the main looper.
                            new Handler(getMainLooper()).post(view::stopLoading);
                            PdfFragment pdfFragment = PdfFragment.newInstance(request.getUrl(), null, true);
                            // Request code 1999 makes onActivityResult finish this activity once
                            // the PDF viewer returns.
                            startActivityForResult(ComponentActivity.createIntent(TitledWebViewActivity.this.getBaseContext(), pdfFragment), 1999);
                            return response;
                        }
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // A true result stops the current load and tells the WebView not to navigate.
                if (TitledWebViewActivity.this.shouldOverrideUrl(view, url)) {
                    view.stopLoading();
                    return true;
                }
                return false;
            }
        };
    }

    protected void onPageLoaded(WebView view, String url)
    {
        // Subclasses overriding this should call super, or the dialog handlers will keep finishing
        // the activity.
        didLoadOnce = true;
    }

    protected void onLoadProgress(WebView view, int progress)
    {
        // Do nothing - override in subclasses
    }

    /**
     * Empty hooks: load, SSL and HTTP errors reach subclasses through them and are otherwise
     * ignored here.
     */
    protected void onLoadError(WebView view, int errorCode, String description, String failingUrl) {

    }

    protected void onSslError(WebView view, SslErrorHandler handler, SslError error) { }

    protected void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse response)
    {

    }

    protected void onPageStart(WebView view, String url, Bitmap favicon)
    {
        // Do nothing - override in subclasses
    }

    protected boolean isJavaScriptEnabled()
    {
        return true;
    }

    protected boolean isBuiltInZoomEnabled()
    {
        return true;
    }

    protected boolean shouldOverrideUrl(WebView view, String url)
    {
        // The scheme decides the route. An allowed-host or .txt http(s) URL goes to the browser
        // dialog, an http(s) URL ending in .pdf goes to the viewer, and any other http(s) URL
        // stays in the WebView. The custom deep-link prefix goes to the deep-link component, and
        // anything else, such as a tel: link, goes to an external app.
        Uri uri = Uri.parse(url);
        if (uri == null) {
            // This URL could not be parsed
            didLoadOnce = true;
            return false;
        }
        // See if we need to handle this in external app.
        String protocol = uri.getScheme();

        // Check if one of http or https schemes
        if (protocol != null && (protocol.equals("http") || protocol.equals("https"))) {
            // Check if the URL should be opened in the browser
            if (this.shouldOpenInBrowser(url)) {
                // go to the browser
                outUrl = url;
                showConfirmDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, url,
                        getString(R.string.app_name));
            } else if (handlePdfUri(uri)) {
                // stop handling this URL by the webview,
            } else {
                // this url wasn't handled - let the webview handle it
                didLoadOnce = true;
                return false;
            }
        } else if (protocol.startsWith("epichttp")) {
            // The link is handed to the deep-link component together with the current patient from
            // AppSession.
            IDeepLinkComponentAPI epicDeepLink = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            epicDeepLink.launchActivity(view.getContext(), AppSession.getCurrentPatient(), url, null);
        } else {
            // hand the URI off to some other app/resource
            BinaryUtil.launchExternalUri(this, UriUtil.fromUri(uri, null), "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
        }
        return true;
    }

    protected boolean handlePdfUri(Uri uri)
    {
        // The whole lowercased URI string must end in .pdf, so "a.PDF" matches but "a.pdf?x=1"
        // does not. The viewer starts without a request code, so unlike the intercepted path this
        // activity stays open.
        if (uri.toString().toLowerCase().endsWith(".pdf")){
            PdfFragment pdfFragment = PdfFragment.newInstance(uri, null, true);
            startActivity(ComponentActivity.createIntent(this.getBaseContext(), pdfFragment));
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each item maps to an overridable hook. The super call still runs for every item.
        int itemId = item.getItemId();
        if (itemId == R.id.wp_webview_close) {
            closeActivity();
        } else if (itemId == R.id.wp_webview_finishlater) {
            finishLater();
        } else if (itemId == R.id.wp_webview_help) {
            showHelp();
        } else if (itemId == R.id.wp_webview_back) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNegativeClicked()
    {
        // Both dialog answers and a cancel clear outUrl. The activity finishes only if no page has
        // been shown yet.
        outUrl = "";
        if (!didLoadOnce)
        {
            finish();
        }
    }

    @Override
    public void onPositiveClicked()
    {
        // The browser is launched before outUrl is cleared, since the launch reads it.
        WebUtil.launchBrowser(this, outUrl);
        outUrl = "";
        if (!didLoadOnce)
        {
            finish();
        }
    }

    @Override
    protected void onCancelled()
    {
        outUrl = "";
        if (!didLoadOnce)
        {
            finish();
        }
    }

    /**
     * These listener methods do nothing. The activity implements LocationListener only so
     * requestSingleUpdate has a target.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        // Do nothing here
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        // Do nothing here
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        // Do nothing here
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // Do nothing here
    }

    private void focusWebView() {
        if (webView != null) {
            webView.requestFocus();
        }
    }

    /**
     * Touches that reach the activity itself return focus to the WebView. Down and up are
     * consumed, and other actions go to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN:
                runOnUiThread(this::focusWebView);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Picks the best provider from the provided locationManager for the current device state.
     * @param locationManager The location manager to request providers from.
     * @return The best provider for the current location request.
     */
    private String pickLocationProvider(LocationManager locationManager)
    {
        // Criteria ask for a low-power, free, coarse provider with no speed, altitude or bearing.
        // getBestProvider with enabledOnly true can return null when no enabled provider fits.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setCostAllowed(false);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        return locationManager.getBestProvider(criteria, true);
    }

    /**
     * Called when a web page asks for the user's location.
     * @param parentActivity The parent activity from which the request came.
     * @param geoOrigin The origin for the webpage requesting permission.
     * @param callback Callback to send permission status back to the requester
     */
    public void requestGeolocationPermission(final MyChartActivity parentActivity, final String geoOrigin, final GeolocationPermissions.Callback callback)
    {
        // Ask for Location permission
        PermissionUtil.requestPermissions(parentActivity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, 0, 0, new PermissionUtil.PermissionResultListener()
        {
            @Override
            public void onPermissionDenied()
            {
                // Arguments are origin, allow and retain, so the page is refused and asked again
                // next time.
                callback.invoke(geoOrigin, false, false);
            }
            @Override
            public void onPermissionRequestCanceled()
            {
                callback.invoke(geoOrigin, false, false);
            }
            @Override
            public void onPermissionRequestCompleted()
            {
                // Do nothing here
            }

            @Override
            public void onPermissionGranted()
            {
                // Save off the geolocation callback, then request location updates
                geoCallback = callback;
                pendingGeoOrigin = geoOrigin;

                if (LocationSettingsChecker.canUseLocation(TitledWebViewActivity.this, true))
                {
                    LocationConfigProvider.getInstance(TitledWebViewActivity.this).checkLocationSettings(TitledWebViewActivity.this);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are handled only when BinaryUtil.shouldHandleActivityResult allows it. Request
        // code 999 comes from the location-settings resolution and 1999 from the intercepted PDF
        // viewer.
        if (BinaryUtil.shouldHandleActivityResult()) {
            if (requestCode == 999) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        onLocationSettingsGranted();
                        break;
                    case Activity.RESULT_CANCELED:
                        onLocationSettingsDenied();
                        break;
                }
            } else if (requestCode == 1999){
                // The page was stopped when the PDF opened, so returning from the viewer closes
                // this screen.
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // File permission results are forwarded only when a user context exists for the current
        // server and user.
        UserContext userContext = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser());
        if (userContext != null) {
            FileUtil.onRequestPermissionsResultForActivity(requestCode, permissions, grantResults, this, userContext);
        }
    }

    @Override
    public void onUserCanceledTypeSelection() {
        cancelFileChooser();
    }

    @Override
    public void onUserChoseType(FileChooserType type) {
        // A null type returns without delivering anything to the page's callback.
        if (type == null) {
            return;
        }

        Intent intent = null;
        switch (type)
        {
            case ImageTaker:
                // The temp file is created before the camera intent. If it cannot be created, the
                // chooser is canceled so the page receives an empty result.
                cameraImageUri = FileUtil.makeTempImageFile(this);
                if (cameraImageUri != null) {
                    intent = FileUtil.getImageTakerIntent(this, cameraImageUri);
                } else {
                    cancelFileChooser();
                    return;
                }
                break;

            case ImageChooser:
                intent = FileUtil.getImageChooserIntent(acceptTypes);
                break;

            case VideoTaker:
                intent = FileUtil.getVideoTakerIntent();
                break;

            case VideoChooser:
                intent = FileUtil.getVideoChooserIntent(acceptTypes);
                break;

            case FileChooser:
                intent = FileUtil.getFileChooserIntent();
                break;

            default:
                break;
        }

        if (intent != null) {
            try {
                // The type's value is used as the request code, so onFileChooserResult can map the
                // result back with FileChooserType.fromValue. Launch failures are swallowed.
                startActivityForResult(intent, type.getValue());
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    private WebResourceResponse interceptDocumentRequest(WebResourceRequest request) {
        Uri url = request.getUrl();

        String urlAsString = url.toString().toLowerCase();
        if (urlAsString.contains("webblobfile.asp?") || urlAsString.contains(".pdf")) {
            String mimeType = fetchMimeType(url);
            if (mimeType == null) {
                return null;
            }

            if (isPdfMimeType(mimeType)) {
                // The empty body with a null MIME type is what routes the caller to the PDF viewer
                // branch.
                final WebResourceResponse mockResponse = new WebResourceResponse(null, null,
                        new ByteArrayInputStream(new byte[0]));
                return mockResponse;
            } else if (isHtmlMimeType(mimeType)) {
                // The previous document connection is dropped before it is replaced, so only one
                // is held at a time.
                if (documentConnection != null)
                {
                    documentConnection.disconnect();
                }
                try {
                    URL urlObject = new URL(request.getUrl().toString());
                    documentConnection = (HttpURLConnection) urlObject.openConnection();
                    documentConnection.setRequestMethod("GET");
                    documentConnection.connect();

                    int statusCode = documentConnection.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        return new WebResourceResponse(mimeType, null, documentConnection.getInputStream());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Sends a HEAD request and returns the raw Content-Type header. It returns null on a non-200
     * status, on an IOException or when the header is absent. The connection is disconnected in
     * every case.
     */
    private String fetchMimeType(Uri url) {
        HttpURLConnection connection = null;

        try {
            URL urlObject = new URL(url.toString());
            connection = (HttpURLConnection) urlObject.openConnection();
            connection.setRequestMethod("HEAD");
            connection.connect();

            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            String mimeType = connection.getContentType();
            return mimeType;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Returns true whenever accept types exist, which tells the WebView the chooser is handled and
     * that the result will come through filePathCallback.
     */
    private boolean startFileChooser(ValueCallback<Uri[]> filePathCallback, String[] acceptTypes) {
        if (acceptTypes == null || acceptTypes.length == 0) {
            return false;
        }

        this.filePathCallback = filePathCallback;
        this.acceptTypes = acceptTypes;

        Set<FileChooserType> fileChooserTypes = FileUtil.fileChooserTypesForAllowedMIMETypes(acceptTypes);
        // When no picker type fits the accepted MIME types, only a toast is shown.
        if (fileChooserTypes.isEmpty()) {
            // there are no usable sources to help construct an image or video, so show a bad news toast
            Toast.makeText(this, R.string.wp_no_attachment_allowed_error, Toast.LENGTH_SHORT).show();
        } else {
            FileUtil.getFileChooserTypeSelectionForActivity(this, fileChooserTypes);
        }

        return true;
    }

    /**
     * An empty array tells the WebView the chooser finished with nothing chosen. Clearing the
     * field prevents a second delivery.
     */
    private void cancelFileChooser() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[0]);
            filePathCallback = null;
        }
        acceptTypes = null;
    }

    @Override
    protected void onFileChooserResult(int requestCode, int resultCode, Intent data) {
        FileChooserType type = FileChooserType.fromValue(requestCode);
        // A request code that maps to no type, or any result other than OK, cancels the chooser.
        if (type == null || resultCode != RESULT_OK) {
            // some error occurred
    // the error might have been obvious (resultCode being RESULT_CANCELED) or not known (unknown requestCode value)
            cancelFileChooser();
            return;
        } else if (filePathCallback == null) {
            // We don't have any data regardless of what resultCode says. We can just bail here and hope the user can try again.
            Toast.makeText(this, R.string.wp_attachment_generic_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Uri fileUpload = null;
        // For camera results the data intent is ignored. The photo file is validated and copied
        // into a temporary ExternalFile, and the Uri of that copy is used instead of the camera's
        // Uri. An invalid photo sends an empty result without an error.
        if (type == FileChooserType.ImageTaker) {
            fileUpload = cameraImageUri;

            // Validate taken photo and copy it into a temporary file
            ExternalFile uploadFile = ExternalFile.create(this, ExternalFile.FileType.TEMPORARY, fileUpload);
            if (uploadFile != null && uploadFile.isValid()) {
                // the file is all set for upload, but provide a Uri version of its file Object (don't use the raw camera-provided Uri)
                fileUpload = uploadFile.getUri(this);
            } else {
                // not valid; abort the upload without an error
                fileUpload = null;
            }
        } else if (data != null) {
            // Other picker types take the Uri from the returned intent; a null intent leaves the
            // result empty.
            fileUpload = data.getData();
        }

        // The page receives either one Uri or an empty array, never null.
        if (fileUpload != null) {
            filePathCallback.onReceiveValue(new Uri[] {
                fileUpload
            });
        } else {
            filePathCallback.onReceiveValue(new Uri[0]);
        }

        // just got 'disconnected' from the caller, so allow these objects to be recollected :)
        filePathCallback = null;
        acceptTypes = null;
    }

    /**
     * Creates an intent that launches this activity for the given URL.
     * @param context Context for use with creating the intent.
     * @param url The URL to load.
     * @param allowedHosts List of hosts that are permitted to launch within this app.
     * @return The created intent, or null if we were unable to create one.
     */
    public static Intent createIntent(Context context, String url, ArrayList<String> allowedHosts)
    {
        // Returns null for a null context or an empty URL. The intent sets menu type 1 (the close
        // item) and no title or post data.
        if(context != null && !StringHelper.isNullOrEmpty(url))
        {
            Intent i = new Intent(context, TitledWebViewActivity.class);
            i.putExtra("titled web url", url);
            i.putExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#button", 1); // Don't use the help button
            if (allowedHosts != null) {
                i.putExtra("titled web allowed hosts", allowedHosts);
            }
            return i;
        }

        return null;
    }

    // Checks whether current host is same as the main host that loaded
    private boolean isSameHostRequest(WebResourceRequest request) {
        String baseHost;
        String host;

        if (request == null) {
            return false;
        } else if (request.getUrl() == null) {
            return false;
        } else if (request.getUrl().getHost() == null) {
            return false;
        } else {
            host =request.getUrl().getHost();
        }

        baseHost = Uri.parse(this.baseUrl).getHost();
        return host.equalsIgnoreCase(baseHost);
    }

    /**
     * Callback from a location settings request dialog when location settings have been enabled.
     */
    @Override
    public void onLocationSettingsGranted() {
        // The page is told location is allowed, with retain false. If the best provider has no
        // cached location, a single update is requested to warm it. Any exception, including one
        // from a null provider, is swallowed.
        try {
            if (geoCallback != null && pendingGeoOrigin != null) {
                geoCallback.invoke(pendingGeoOrigin, true, false);
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                String bestProvider = pickLocationProvider(locationManager);
                Location currentLocation = locationManager.getLastKnownLocation(bestProvider);
                if (currentLocation == null) {
                    locationManager.requestSingleUpdate(bestProvider, this, null);
                }
            }
        } catch (Exception e) {
            // location could not be requested, do nothing
        }
    }

    /**
     *  Callback from location settings request when the user has refused to enable location settings.
     */
    @Override
    public void onLocationSettingsDenied() {
        // Refuses the page only if a permission grant earlier stored its callback and origin.
        if (geoCallback != null && pendingGeoOrigin != null) {
            geoCallback.invoke(pendingGeoOrigin, false, false);
        }
    }

    /**
     * Callback from a Location Settings request with the result of the request.
     */
    @Override
    public void onLocationSettingsResult(LocationSettingsResult result) {
        // Resolution is always attempted. The user's answer returns through onActivityResult with
        // request code 999, and a send failure is treated as a refusal.
        Status status = result.getStatus();
        try {
            status.startResolutionForResult(this, 999); //auto-resolve
        } catch (IntentSender.SendIntentException e) {
            //error resolving against settings, assume disabled and carry on
            onLocationSettingsDenied();
        }
    }

    protected boolean shouldOpenInBrowser(String url) {
        // Besides the WebUtil check against allowedHosts, any URL ending in .txt goes to the
        // browser.
        return WebUtil.applicationShouldHandleUrlWithAllowedHosts(url, this.allowedHosts) || url.toLowerCase().endsWith(".txt");
    }

    /**
     * Default hooks: the menu is always shown, help does nothing, and both finish later and close
     * simply finish the activity.
     */
    protected boolean shouldShowMenu(){
        return true;
    }

    protected void showHelp(){
        //do nothing
    }

    protected void finishLater() {
        finish();
    }

    protected void closeActivity(){
        finish();
    }

    protected void showServerError() {
        // The toast is shown before finishing so it stays visible after the activity closes.
        Toast.makeText(TitledWebViewActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        this.finish();
    }
}
