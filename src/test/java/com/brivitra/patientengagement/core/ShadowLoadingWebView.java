/*
 * Gives Robolectric's WebView a working page load for tests. Both loadUrl forms let ShadowWebView
 * record the call and then navigate; postUrl navigates with a body. navigate posts one task to the
 * main looper, so nothing is fetched until that looper is run. That task follows up to 10 requests
 * with HttpURLConnection, sending and saving cookies through the shared CookieManager. The
 * WebViewClient is called back with start, redirect, error and finish events on the main thread.
 */
package com.brivitra.patientengagement.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the web engine Robolectric's WebView lacks: a loaded URL is fetched over HTTP
 * (following redirects, keeping cookies in the CookieManager) and the WebViewClient hears of it
 * as from a real web view, on the main thread.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
    /**
     * The real WebView that this shadow wraps; it is the view passed to every WebViewClient
     * callback.
     */
    @RealObject
    private WebView _view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Calling super keeps ShadowWebView's record of the loaded URL, which tests can still
        // query.
        super.loadUrl(url);
        navigate(url, null);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        // The headers reach only the superclass; the fetch itself sends none of them.
        navigate(url, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        navigate(url, postData);
    }

    private void navigate(final String startUrl, final byte[] postData) {
        // Posting rather than fetching inline means loadUrl returns first, and all client
        // callbacks run when a test idles the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A view destroyed before the task runs gets no request and no callbacks.
                if (wasDestroyCalled()) {
                    return;
                }
                WebViewClient client = getWebViewClient();
                String url = startUrl;
                byte[] body = postData;
                client.onPageStarted(_view, url, null);
                // Caps a redirect chain at 10 requests; if all 10 redirect, the loop ends with no
                // onPageFinished.
                for (int hop = 0; hop < 10; hop++) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Redirects are followed here by hand, so each hop gets its own cookies
                        // and passes through shouldOverrideUrlLoading.
                        connection.setInstanceFollowRedirects(false);
                        // Cookies are looked up for the URL of the current hop, not the starting
                        // one.
                        String cookies = CookieManager.getInstance().getCookie(url);
                        if (cookies != null) {
                            connection.setRequestProperty("Cookie", cookies);
                        }
                        if (body != null) {
                            connection.setRequestMethod("POST");
                            connection.setDoOutput(true);
                            try (OutputStream out = connection.getOutputStream()) {
                                out.write(body);
                            }
                        }
                        // getResponseCode sends the request and waits for the answer.
                        int status = connection.getResponseCode();
                        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                            // Header names are matched case-insensitively. The status line's null
                            // key simply fails this test.
                            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                                for (String cookie : header.getValue()) {
                                    CookieManager.getInstance().setCookie(url, cookie);
                                }
                            }
                        }
                        // Location is read before disconnect; a 3xx with no Location falls through
                        // and is treated as the final page.
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (status >= 300 && status < 400 && location != null) {
                            url = location;
                            body = null;
                            // If the client takes over the redirect, loading stops with no
                            // onPageFinished.
                            if (client.shouldOverrideUrlLoading(_view, url)) {
                                return;
                            }
                            continue;
                        }
                        // For 4xx and 5xx, the error is reported with an empty HTML body, and then
                        // the code still reaches onPageFinished below.
                        if (status >= 400) {
                            client.onReceivedHttpError(_view, request(url), new WebResourceResponse("text/html", "utf-8", status, "Error", new HashMap<String, String>(), new ByteArrayInputStream(new byte[0])));
                        }
                    } catch (IOException e) {
                        // A failed connection reports a null error and still goes on to
                        // onPageFinished for the URL it failed on.
                        client.onReceivedError(_view, request(url), null);
                    }
                    // A view destroyed during the fetch gets no onPageFinished.
                    if (!wasDestroyCalled()) {
                        client.onPageFinished(_view, url);
                    }
                    return;
                }
            }
        });
    }

    /**
     * Builds a minimal main-frame GET request for error callbacks, even when the failing load was
     * a POST.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
