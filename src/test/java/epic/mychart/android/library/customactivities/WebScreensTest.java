package epic.mychart.android.library.customactivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.WPAPIActivity;

import java.util.ArrayList;
import java.util.Collections;

import static epic.mychart.android.library.LibraryTestSupport.PASSWORD;
import static epic.mychart.android.library.LibraryTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The titled web page and the web-session page, against pages of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String base;

    @Before
    public void signIn() throws Exception {
        base = LibraryTestSupport.startLibrary();
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(LibraryTestSupport.showLoginScreen(), USER, PASSWORD));
    }

    @Test
    public void theTitledPageLoadsItsHostAndClosesFromItsMenu() {
        String page = base + "/MyChart/login";
        Intent intent = TitledWebViewActivity.createIntent(context, page, new ArrayList<>(Collections.singletonList("127.0.0.1")));
        TitledWebViewActivity activity = Robolectric.buildActivity(TitledWebViewActivity.class, intent).setup().get();
        ShadowWebView web = Shadows.shadowOf((WebView) activity.findViewById(R.id.WebView_WebView));
        assertEquals(page, web.getLastLoadedUrl());
        assertNotNull(web.getLastAdditionalHttpHeaders());

        Shadows.shadowOf(activity).clickMenuItem(R.id.wp_webview_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aForeignHostIsOfferedToTheBrowser() {
        Intent intent = TitledWebViewActivity.createIntent(context, "https://www.example.org/page", new ArrayList<>(Collections.singletonList("127.0.0.1")));
        TitledWebViewActivity activity = Robolectric.buildActivity(TitledWebViewActivity.class, intent).setup().get();
        assertNull(Shadows.shadowOf((WebView) activity.findViewById(R.id.WebView_WebView)).getLastLoadedUrl());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryTestSupport.await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/page", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theWebSessionPageSignsInThroughALoginTokenAndOffersItsBridge() {
        Intent intent = WPAPIActivity.makeIntentForActivity("epichttp://medadvice", context);
        Activity activity = Robolectric.buildActivity(intent.getComponent() == null ? null : activityClass(intent), intent).setup().get();
        ShadowWebView web = Shadows.shadowOf((WebView) activity.findViewById(R.id.WebView_WebView));
        LibraryTestSupport.await(() -> web.getLastLoadedUrl() != null);
        assertTrue(web.getLastLoadedUrl().startsWith(base + "/MyChart/mobile/webLogin?token="));
        assertNotNull(web.getJavascriptInterface("Android"));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
