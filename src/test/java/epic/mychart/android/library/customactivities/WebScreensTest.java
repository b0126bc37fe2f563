package epic.mychart.android.library.customactivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.WPAPIActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;

import static epic.mychart.android.library.LibraryTestSupport.PASSWORD;
import static epic.mychart.android.library.LibraryTestSupport.USER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The titled web page and the web-session page, against pages of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The application context that every intent here is made with.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Base address of the local server, set fresh before each test; page URLs are built by
     * appending paths to it.
     */
    private String base;

    @Before
    public void signIn() throws Exception {
        // startLibrary returns the server's base address, which the page and login URLs below are
        // built from.
        base = LibraryTestSupport.startLibrary();
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(LibraryTestSupport.showLoginScreen(), USER, PASSWORD));
    }

    @Test
    public void theTitledPageLoadsItsHostAndClosesFromItsMenu() {
        String page = base + "/MyChart/login";
        Intent intent = TitledWebViewActivity.createIntent(context, page, new ArrayList<>(Collections.singletonList("127.0.0.1")));
        TitledWebViewActivity activity = Robolectric.buildActivity(TitledWebViewActivity.class, intent).setup().get();
        ShadowWebView web = Shadows.shadowOf((WebView) activity.findViewById(R.id.WebView_WebView));
        // The page must be loaded exactly as given. The test checks only that extra headers were
        // passed, not what they contain.
        assertEquals(page, web.getLastLoadedUrl());
        assertNotNull(web.getLastAdditionalHttpHeaders());

        // clickMenuItem runs the options item through the activity's menu handler, as a tap would.
        Shadows.shadowOf(activity).clickMenuItem(R.id.wp_webview_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aForeignHostIsOfferedToTheBrowser() {
        // This host is not on the allowed list. The test expects no load and a dialog offering to
        // open the page elsewhere.
        Intent intent = TitledWebViewActivity.createIntent(context, "https://www.example.org/page", new ArrayList<>(Collections.singletonList("127.0.0.1")));
        TitledWebViewActivity activity = Robolectric.buildActivity(TitledWebViewActivity.class, intent).setup().get();
        assertNull(Shadows.shadowOf((WebView) activity.findViewById(R.id.WebView_WebView)).getLastLoadedUrl());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button is expected to lead to a browser intent. That start may be recorded
        // after the click returns, so the test waits for it.
        LibraryTestSupport.await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/page", browser.getDataString());
        // The titled screen is expected to close once it has handed the page over.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theWebSessionPageSignsInThroughALoginTokenAndOffersItsBridge() {
        // The medadvice link yields an intent for a web screen; its class is loaded from the
        // intent's component.
        Intent intent = WPAPIActivity.makeIntentForActivity("epichttp://medadvice", context);
        Activity activity = Robolectric.buildActivity(intent.getComponent() == null ? null : activityClass(intent), intent).setup().get();
        ShadowWebView web = Shadows.shadowOf((WebView) activity.findViewById(R.id.WebView_WebView));
        // The load is awaited because it follows a request for a login token, which need not
        // finish within setup.
        LibraryTestSupport.await(() -> web.getLastLoadedUrl() != null);
        // The page loaded is expected to be the server's web login with the token in its query,
        // not the medadvice page itself.
        assertTrue(web.getLastLoadedUrl().startsWith(base + "/MyChart/mobile/webLogin?token="));
        // A JavaScript interface registered under the name Android is the bridge the page can
        // call.
        assertNotNull(web.getJavascriptInterface("Android"));
    }

    /**
     * Config swaps in ShadowPostingWebView for this test only, so the posted body can be read
     * back.
     */
    @Test
    @Config(shadows = ShadowPostingWebView.class)
    public void aSingleSignOnPageIsOpenedByPostingItsToken() {
        Intent intent = WPAPIActivity.makeIntentForActivity("epichttp://fdiredirect", context);
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // Shadow.extract returns the shadow Robolectric attached to this web view, which here is
        // the posting one.
        ShadowPostingWebView web = Shadow.extract(activity.findViewById(R.id.WebView_WebView));
        LibraryTestSupport.await(() -> web.posted != null);
        assertEquals(base + "/MyChart/mobile/webLogin", web.postedUrl);
        // The body is expected to be form data starting with token=; on failure, the message shows
        // the whole body.
        assertTrue(web.posted, web.posted.startsWith("token="));
        // No GET is made for this page; the token travels only in the POST.
        assertNull(web.getLastLoadedUrl());
    }

    @Test
    public void aPdfDocumentOfThePageIsHandedToThePdfViewer() {
        TitledWebViewActivity activity = openTitledPage();
        WebView view = activity.findViewById(R.id.WebView_WebView);
        // A document URL on the server, which the page's client is expected to send to the PDF
        // viewer instead of the web view.
        Uri document = Uri.parse(base + "/MyChart/webblobfile.asp?id=1");
        // WebResourceRequest is an interface, so a dynamic proxy implements it. Every method
        // answers with the document Uri, which is what getUrl must return; a call to a method with
        // another return type would throw ClassCastException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> document);
        // The interception is called directly, as the web view would call it for a resource
        // request; its return value is not checked.
        Shadows.shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);

        // The viewer must be started for a result with request code 1999. Its arguments bundle
        // must carry the document Uri under PdfFragment.KEY_URI.
        ShadowActivity.IntentForResult viewer = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1999, viewer.requestCode);
        assertEquals(document, viewer.intent.getBundleExtra("epic.mychart.android.library.components.ComponentActivity#arguments").getParcelable("PdfFragment.KEY_URI"));
    }

    @Test
    public void aFileChosenForAnUploadIsGivenToThePage() {
        TitledWebViewActivity activity = openTitledPage();
        WebView view = activity.findViewById(R.id.WebView_WebView);
        // A one-slot array lets the callback lambda store the Uris the page receives, since a
        // lambda can only capture effectively final locals.
        Uri[][] given = new Uri[1][];
        // Returning true means the client took the request and will call the callback later; the
        // params ask for .pdf files.
        assertTrue(Shadows.shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> given[0] = uris, new UploadParams(".pdf")));

        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri file = Uri.parse("content://com.example.files/report.pdf");
        // receiveResult hands the result to onActivityResult, matched by the chooser intent. The
        // screen must pass the single data Uri on to the callback as a one-element array.
        Shadows.shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, given[0]);
    }

    private TitledWebViewActivity openTitledPage() {
        Intent intent = TitledWebViewActivity.createIntent(context, base + "/MyChart/login", new ArrayList<>(Collections.singletonList("127.0.0.1")));
        return Robolectric.buildActivity(TitledWebViewActivity.class, intent).setup().get();
    }

    /** Robolectric's web view keeps GETs only; this one keeps a POST too. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * URL and body of the last postUrl call; both stay null until the page posts, which is
         * what the test waits on.
         */
        String postedUrl;
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            // The body is decoded with the platform's default charset.
            posted = new String(data);
        }
    }

    /** What a page's file input asks for. */
    private static class UploadParams extends WebChromeClient.FileChooserParams {
        private final String[] acceptTypes;

        UploadParams(String... acceptTypes) {
            this.acceptTypes = acceptTypes;
        }

        /**
         * Single-file open mode, with capture off and no title, filename hint or intent of its
         * own.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return acceptTypes; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        // A class that cannot be loaded fails the test with an AssertionError, so callers need no
        // throws clause.
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
