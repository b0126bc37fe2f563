/*
 * Tests MyChartWebViewFragment's routing with ShadowLoadingWebView, so its WebView really fetches
 * pages from the stub server. Setup starts the library, signs in and shows the fragment on bye.asp
 * in a TestHostActivity. It then waits until the loading view is gone. One test feeds URLs to the
 * fragment's WebViewClient and checks where each one goes; the other checks the user agent that
 * pages are requested with.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.ShadowLoadingWebView;
import com.brivitra.patientengagement.core.TestHostActivity;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.utilities.AppSession;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
public class MyChartWebViewFragmentTest {
    private TestHostActivity host;
    private MyChartWebViewFragment fragment;
    private WebView webView;
    private String portal;

    @Before
    public void showPortalPage() throws Exception {
        // Signing in first gives AppSession a current user, which the logout case later expects to
        // be cleared.
        LibraryTestSupport.startLibrary();
        LibraryTestSupport.signIn(LibraryTestSupport.showLoginScreen(), LibraryTestSupport.USER, LibraryTestSupport.PASSWORD);
        portal = StubServer.baseUrl() + "/MyChart/";
        host = Robolectric.setupActivity(TestHostActivity.class);
        // help.example.org is in the argument's host list; the test below expects that host to
        // stay inside the web view.
        fragment = MyChartWebViewFragment.newInstance(new DirectUrlArgs(portal + "bye.asp",
                new ArrayList<>(Collections.singletonList("help.example.org")), "127.0.0.1"));
        host.show(fragment);
        webView = fragment.requireView().findViewById(R.id.wp_core_mychart_webview);
        // The loading view turning GONE marks the first page as finished; await keeps idling the
        // looper so the shadow's posted load can run.
        LibraryTestSupport.await(() -> fragment.requireView().findViewById(R.id.wp_core_mychart_webview_loading).getVisibility() == View.GONE);
    }

    @Test
    public void navigationsGoWhereTheirDestinationBelongs() {
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // false means the web view loads the URL itself: portal pages with query strings stay in
        // the view.
        assertFalse(client.shouldOverrideUrlLoading(webView, portal + "inside.asp?mode=billing"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://help.example.org/faq"));

        // Other hosts are handed to an ACTION_VIEW intent for the outside browser, and the view
        // does not load them.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example.com/news"));
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example.com/news", browser.getDataString());

        // A PDF under the portal opens a PdfFragment through the host, as a drill-down.
        assertTrue(client.shouldOverrideUrlLoading(webView, portal + "letters/visit-summary.pdf"));
        assertTrue(host.launched.get(0) instanceof PdfFragment);
        assertEquals(NavigationType.DRILLDOWN, host.navigations.get(0));

        // Loading err.asp is intercepted and shows the fragment's error view.
        assertTrue(client.shouldOverrideUrlLoading(webView, portal + "err.asp"));
        assertEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.wp_core_mychart_webview_error).getVisibility());

        // The logout action ends the library session and closes the fragment with RESULT_OK.
        assertTrue(client.shouldOverrideUrlLoading(webView, portal + "default.asp?action=logout"));
        assertNull(AppSession.getCurrentUser());
        assertEquals(Integer.valueOf(Activity.RESULT_OK), host.closedWith);
    }

    @Test
    public void portalPagesAreAskedForWithTheAppsUserAgent() {
        String agent = UserAgentProvider.getInstance().getUserAgentString();
        // the app's start starts the portal library, which names the app in the prefix
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + "-Android/9.8.4 model/" + Build.MODEL.replaceAll("\\s", "_") + " OS/" + Build.VERSION.RELEASE.replaceAll("\\s", "_"), agent);
        // The app's agent is appended after a space to the web view's existing agent string, not
        // put in place of it.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" " + agent));
    }
}
