/*
 * Checks the two web screens: a titled page opened at a given address, and a feature page opened
 * in the signed-in user's web session. Each test calls startLibrary itself because it needs the
 * returned base address for the expected URLs.
 */
package epic.mychart.android.library;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;

import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.springboard.FeatureWebViewActivity;

import static epic.mychart.android.library.LibraryTestSupport.PASSWORD;
import static epic.mychart.android.library.LibraryTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The library's web screens: a titled page, and a portal page inside the user's web session. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theTitledPageLoadsItsAddress() throws Exception {
        String base = LibraryTestSupport.startLibrary();
        // The address is under the server base, so the page is served by the StubServer.
        String page = base + "/MyChart/passwordrecovery";
        // createIntent takes the address plus a list of hosts, here holding only 127.0.0.1.
        Activity activity = Robolectric.buildActivity(TitledWebViewActivity.class,
                TitledWebViewActivity.createIntent(context, page, new ArrayList<>(Collections.singletonList("127.0.0.1")))).setup().get();

        WebView web = activity.findViewById(R.id.WebView_WebView);
        // Only the last URL the WebView was asked to load is checked, not the page content.
        assertEquals(page, Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aFeaturePageOpensInTheUsersWebSession() throws Exception {
        String base = LibraryTestSupport.startLibrary();
        LibraryTestSupport.LoginScreen screen = LibraryTestSupport.showLoginScreen();
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(screen, USER, PASSWORD));

        // The medadvice link, allowed for the first person, resolves to the intent that starts
        // FeatureWebViewActivity.
        Activity page = Robolectric.buildActivity(FeatureWebViewActivity.class,
                WPAPIActivity.makeIntentForActivity("epichttp://medadvice", context)).setup().get();
        WebView web = page.findViewById(R.id.WebView_WebView);
        // The page's URL is set after an asynchronous step, so the test polls until one has been
        // loaded.
        LibraryTestSupport.await(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        // The feature page loads through a webLogin address carrying a token query parameter; the
        // assert message shows the actual URL if the check fails.
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl(), Shadows.shadowOf(web).getLastLoadedUrl().startsWith(base + "/MyChart/mobile/webLogin?token="));
    }
}
