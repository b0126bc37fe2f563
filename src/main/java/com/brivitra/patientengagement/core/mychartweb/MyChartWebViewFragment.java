/*
 * Shows one portal web page inside the app and reacts to what its web view client reports. Built
 * by newInstance, it keeps everything in its argument Bundle: either DirectUrlArgs, loaded as
 * given with their hosts, or MyChartWebArgs with a title, button style, optional manager and
 * feed-refresh flag. When the view is created it sets up the web view and calls load(), which for
 * MyChartWebArgs first prepares the web session, then tries a direct page URL and falls back to a
 * one-time login token. The client's callbacks toggle the loading and error views, open external
 * apps, PDFs, downloads and deep links, or log out.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * A portal web page in the app. Opened by mode (MyChartWebArgs), the page is reached within the
 * app's web session when it can be (a direct URL), else through a one-time login token; opened
 * by URL (DirectUrlArgs), it is loaded as it is. Where each navigation goes is decided by
 * {@link MyChartWebViewClient}.
 */
public class MyChartWebViewFragment extends Fragment implements MyChartWebViewClient.Client, IComponentFragment {
    /**
     * Argument keys; a fragment holds either KEY_DIRECT_URL_ARGS or KEY_WEBVIEW_ARGS with the
     * other keys, depending on which newInstance built it.
     */
    private static final String KEY_WEBVIEW_ARGS = "MyChartWebViewFragment.KEY_WEBVIEW_ARGS";
    private static final String KEY_DIRECT_URL_ARGS = "MyChartWebViewFragment.KEY_DIRECT_URL_ARGS";
    private static final String KEY_TITLE = "MyChartWebViewFragment.KEY_TITLE";
    private static final String KEY_MANAGER_CLASS = "MyChartWebViewFragment.KEY_MANAGER_CLASS";
    private static final String KEY_MANAGER_ARGS = "MyChartWebViewFragment.KEY_MANAGER_ARGS";
    private static final String KEY_BUTTON_STYLE = "MyChartWebViewFragment.KEY_BUTTON_STYLE";
    private static final String KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED = "MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED";

    /** The button the page shows besides its content. */
    public enum ButtonStyle {
        NONE(0),
        CLOSE(1);

        private final int _value;

        ButtonStyle(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Only CLOSE's value maps to CLOSE; anything else, including 0 from a missing key, gives
         * NONE.
         */
        static ButtonStyle fromValue(int value) {
            return value == CLOSE._value ? CLOSE : NONE;
        }
    }

    private WebView _webView;
    private View _loading;
    private View _error;
    private MyChartWebViewClient _client;
    private MyChartWebViewFragmentManager _manager;
    /**
     * Read and set by the web view client through the Client interface; the fragment itself only
     * stores it.
     */
    private boolean _isShowingWebBlobHtmlFile;

    public static MyChartWebViewFragment newInstance(MyChartWebArgs args, MyChartWebViewFragmentManager manager, String title, ButtonStyle buttonStyle) {
        return newInstance(args, manager, title, buttonStyle, false);
    }

    /**
     * @param shouldRefreshAlertsAndHomepageFeed tells the home page its feed is out of date when
     *                                           the page closes
     */
    public static MyChartWebViewFragment newInstance(MyChartWebArgs args, MyChartWebViewFragmentManager manager, String title, ButtonStyle buttonStyle, boolean shouldRefreshAlertsAndHomepageFeed) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_WEBVIEW_ARGS, args);
        arguments.putString(KEY_TITLE, title);
        // The manager is stored as its class plus its argument Bundle, since the Bundle cannot
        // hold the object itself; onCreate rebuilds it.
        if (manager != null) {
            arguments.putSerializable(KEY_MANAGER_CLASS, manager.getClass());
            arguments.putBundle(KEY_MANAGER_ARGS, manager.getArgs());
        }
        // A null style is stored as NONE's value, so the close button stays hidden.
        arguments.putInt(KEY_BUTTON_STYLE, (buttonStyle == null ? ButtonStyle.NONE : buttonStyle).getValue());
        arguments.putBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, shouldRefreshAlertsAndHomepageFeed);
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * No title, button style, manager or refresh flag is stored here, so those read back as null,
     * NONE (getInt gives 0) and false.
     */
    public static MyChartWebViewFragment newInstance(DirectUrlArgs args) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_DIRECT_URL_ARGS, args);
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> managerClass = (Class<?>) requireArguments().getSerializable(KEY_MANAGER_CLASS);
        if (managerClass != null) {
            try {
                // Rebuilt through the class's no-argument constructor; if that fails, the stack
                // trace is printed and _manager stays null.
                _manager = (MyChartWebViewFragmentManager) managerClass.newInstance();
                _manager.setArgs(requireArguments().getBundle(KEY_MANAGER_ARGS));
            } catch (ReflectiveOperationException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_core_mychart_webview_fragment, container, false);
        _webView = view.findViewById(R.id.wp_core_mychart_webview);
        _loading = view.findViewById(R.id.wp_core_mychart_webview_loading);
        _error = view.findViewById(R.id.wp_core_mychart_webview_error);
        View closeButton = view.findViewById(R.id.wp_core_mychart_webview_close);
        // Hidden unless the arguments asked for CLOSE; a click closes the page through close().
        closeButton.setVisibility(ButtonStyle.fromValue(requireArguments().getInt(KEY_BUTTON_STYLE)) == ButtonStyle.CLOSE ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The app's user agent string is appended after a space to the web view's default one
        // rather than replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " " + UserAgentProvider.getInstance().getUserAgentString());
        _client = new MyChartWebViewClient(this);
        // The same client handles both navigation and downloads, and calls back into this
        // fragment.
        _webView.setWebViewClient(_client);
        _webView.setDownloadListener(_client);
        // Runs on every view creation, so a recreated view loads the page again from the
        // arguments.
        load();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = requireArguments().getString(KEY_TITLE);
        if (title != null && getComponentHost() != null) {
            getComponentHost().setComponentTitle(title);
        }
    }

    @Override
    public void onDestroyView() {
        // The client's timer is stopped first, then the web view is destroyed along with the view
        // hierarchy.
        _client.stopTimer();
        _webView.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only fragments built with the refresh flag tell the home page component, and this is
        // skipped when that component or a context is missing.
        if (requireArguments().getBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED)) {
            IHomePageComponentAPI homePage = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePage != null && getContext() != null) {
                homePage.notifyFeedInvalidated(getContext());
            }
        }
    }

    //region loading
    private void load() {
        DirectUrlArgs directUrlArgs = requireArguments().getParcelable(KEY_DIRECT_URL_ARGS);
        if (directUrlArgs != null) {
            // Hosts come from the args here, and loadUrl leaves the portal host alone because
            // KEY_DIRECT_URL_ARGS is present.
            _client.setMyChartHost(directUrlArgs.getMyChartHost());
            _client.setAllowedHosts(directUrlArgs.getAllowedHosts());
            loadUrl(directUrlArgs.getUrl());
            return;
        }
        final MyChartWebArgs args = requireArguments().getParcelable(KEY_WEBVIEW_ARGS);
        // Without a user context no session or request can be made, so the error view is shown
        // instead.
        if (args == null || args.getUserContext() == null) {
            onMyChartError();
            return;
        }
        final Context context = requireContext().getApplicationContext();
        // A session for another user or patient is ended first, so the page is never shown in it.
        WebSessionManager.onPrepareForWebSessionUse(context, args.getUserContext(), args.getPatientContext());
        WebSessionManager.prepareForWebViewLaunch(new WebSessionManager.IWebSessionEventListener() {
            @Override
            public void onComplete(boolean success) {
                // The success flag is not consulted; whether a direct URL is tried depends only on
                // canUseDirectUrl for this user and patient.
                if (WebSessionManager.canUseDirectUrl(args.getUserContext(), args.getPatientContext(), false)) {
                    loadDirectUrl(args);
                } else {
                    loadWithLoginToken(args);
                }
            }
        });
    }

    private void loadDirectUrl(final MyChartWebArgs args) {
        IWebService<GetMyChartUrlResponse> request = WebSessionWebServiceAPIHelper.requestMyChartUrl(args);
        // A null request, an empty redirect URL or a service error each fall back to the login
        // token path, so a failed direct URL still gives the page a second try.
        if (request == null) {
            loadWithLoginToken(args);
            return;
        }
        request.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
            @Override
            public void onWebServiceComplete(GetMyChartUrlResponse response) {
                if (response == null || StringUtils.isNullOrWhiteSpace(response.getRedirectURL())) {
                    loadWithLoginToken(args);
                } else {
                    // The response's hosts replace any set earlier; getAllowedHosts gives an empty
                    // list rather than null.
                    _client.setAllowedHosts(response.getAllowedHosts());
                    loadUrl(response.getRedirectURL());
                }
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                loadWithLoginToken(args);
            }
        }).run();
    }

    private void loadWithLoginToken(final MyChartWebArgs args) {
        IWebService<GetLoginTokenResponse> request = WebSessionWebServiceAPIHelper.getLoginToken(args);
        // Unlike loadDirectUrl, this path has no fallback: a null request, a missing view or
        // redirect URL, or a service error all end in the error view.
        if (request == null) {
            onMyChartError();
            return;
        }
        request.setCompleteListener(new OnWebServiceCompleteListener<GetLoginTokenResponse>() {
            @Override
            public void onWebServiceComplete(GetLoginTokenResponse response) {
                if (_webView == null || response == null || StringUtils.isNullOrWhiteSpace(response.getRedirectURL())) {
                    onMyChartError();
                } else if (response.isSSOPost()) {
                    // A single sign-on post skips loadUrl, so the host is set here, and neither
                    // the extra header nor the hiding of the error view applies; the URI-encoded
                    // form data becomes the body as bytes in the default charset.
                    _client.setMyChartHost(Uri.parse(response.getRedirectURL()).getHost());
                    _webView.postUrl(response.getRedirectURL(), response.getUriEncodedSsoPostData().getBytes());
                } else {
                    loadUrl(response.getRedirectURL());
                }
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                onMyChartError();
            }
        }).run();
    }

    private void loadUrl(String url) {
        if (_webView == null) {
            return;
        }
        // For pages opened by mode, the host of each URL loaded becomes the portal host, since
        // Uri.getHost keeps only the host name without scheme, port or path; fragments built from
        // DirectUrlArgs keep the host from their args.
        if (requireArguments().getParcelable(KEY_DIRECT_URL_ARGS) == null) {
            _client.setMyChartHost(Uri.parse(url).getHost());
        }
        // Hides an error left by an earlier attempt before the new load; the header map adds the
        // app's user agent header.
        _error.setVisibility(View.GONE);
        _webView.loadUrl(url, HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
    }
    //endregion

    private IComponentHost getComponentHost() {
        // A parent fragment that is a host wins over the activity; the result is null when neither
        // is one.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        }
        return getActivity() instanceof IComponentHost ? (IComponentHost) getActivity() : null;
    }

    private void close() {
        IComponentHost host = getComponentHost();
        if (host != null) {
            // With no host, the whole activity is finished instead.
            host.closeComponentFragment(Activity.RESULT_OK);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public boolean handleBackNavigation() {
        // Consumes back presses while the web view has history; false lets the host handle them.
        if (_webView != null && _webView.canGoBack()) {
            _webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onRetainedConfigurationChange() {
    }

    //region MyChartWebViewClient.Client
    @Override
    public boolean shouldOverrideUrlLoadingInMyChart(Uri destination, boolean isMyChartWebsite) {
        // Gives the same answer, false, for every destination, whatever isMyChartWebsite is.
        return false;
    }

    @Override
    public void onHttpError() {
        // HTTP errors, a redirect to the portal login, a timeout and onMyChartError all end in the
        // same error view.
        showError();
    }

    @Override
    public void onMyChartLoginRedirect() {
        showError();
    }

    @Override
    public void launchInExternalApp(@NonNull Uri destination) {
        try {
            // If no app can handle the URI, the stack trace is printed and nothing else happens.
            startActivity(new Intent(Intent.ACTION_VIEW, destination));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void launchInExternalBrowser(@NonNull Uri destination) {
        WebUtil.launchBrowser(getContext(), destination.toString());
    }

    @Override
    public void launchAllowedPdf(@NonNull Uri pdfLocation) {
        IComponentHost host = getComponentHost();
        // Without a component host the PDF is not opened at all.
        if (host != null) {
            host.launchComponentFragment(PdfFragment.newInstance(pdfLocation, null, true), NavigationType.DRILLDOWN);
        }
    }

    @Override
    public void logoutAndClose() {
        IApplicationComponentAPI application = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Logout is skipped without the application component or a context, but the page is closed
        // either way.
        if (application != null && getContext() != null) {
            application.logout(getContext());
        }
        close();
    }

    @Override
    public void onTimeout() {
        showError();
    }

    @Override
    public void onPageStarted(@Nullable String url) {
        if (_loading != null) {
            _loading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(@Nullable String url) {
        // Either a finished load or a first visible commit hides the loading view, whichever comes
        // first.
        if (_loading != null) {
            _loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageCommitVisible(@Nullable String url) {
        if (_loading != null) {
            _loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMyChartError() {
        showError();
    }

    @Override
    public void downloadFile(@NonNull FileDownloadArgs args) {
        Context context = getContext();
        // A detached fragment or a missing download service drops the download without notice; the
        // request is described from the current organization context.
        DownloadManager downloadManager = context == null ? null : (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.enqueue(args.getDownloadRequest(context, ContextProvider.get().getContext()));
        }
    }

    @Override
    public void launchEpicHttpInMyChart(@NonNull Uri destination) {
        IDeepLinkComponentAPI deepLinks = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        MyChartWebArgs args = requireArguments().getParcelable(KEY_WEBVIEW_ARGS);
        if (deepLinks != null && getContext() != null) {
            // The deep link is launched for the args' patient, or with no patient for a
            // DirectUrlArgs fragment or a user-level page.
            deepLinks.launchActivity(getContext(), args == null || args.getPatientContext() == null ? null : args.getPatientContext().getPatient(), destination.toString(), null);
        }
    }

    @Override
    public boolean isShowingWebBlobHtmlFile() {
        return _isShowingWebBlobHtmlFile;
    }

    @Override
    public void setIsShowingWebBlobHtmlFile(boolean isShowing) {
        _isShowingWebBlobHtmlFile = isShowing;
    }
    //endregion

    private void showError() {
        // _loading and _error are set together in onCreateView, so checking one guards both; the
        // error view then stays until loadUrl hides it.
        if (_loading != null) {
            _loading.setVisibility(View.GONE);
            _error.setVisibility(View.VISIBLE);
        }
    }
}
