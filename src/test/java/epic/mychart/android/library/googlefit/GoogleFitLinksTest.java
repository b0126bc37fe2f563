/*
 * Walks the fitness links screen through one session: connect, sync now, unlink another device,
 * then disconnect. setUp points the fitness API property at the local server, signs in and adds
 * one com.google account to the shadow AccountManager. The screen is reached from Track My
 * Health's menu, which starts a ComponentActivity for a result; the test then builds that activity
 * from the recorded intent. After each step the test waits for HealthSummaryRoutes, the server's
 * shared maps and sets, to show the change. The activity's result intent reports the connection
 * status.
 */
package epic.mychart.android.library.googlefit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import stubs.server.HealthSummaryRoutes;

import static epic.mychart.android.library.LibraryTestSupport.PASSWORD;
import static epic.mychart.android.library.LibraryTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The fitness links screen, opened from Track My Health's menu. */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitLinksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        String base = LibraryTestSupport.startLibrary();
        // The property is set before the screen opens, so its fitness requests go to the server's
        // /google path.
        System.setProperty("googlefit.api.url", base + "/google");
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(LibraryTestSupport.showLoginScreen(), USER, PASSWORD));
        // One account on the device, so the sign-in step has an account to choose.
        Shadows.shadowOf(AccountManager.get(context)).addAccount(new Account("alex@example.com", "com.google"));
    }

    /**
     * Presses the positive button of the newest dialog without idling the main looper, so callers
     * await the outcome.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void connectSyncUnlinkAnotherDeviceAndDisconnect() {
        TrackMyHealthActivity trackMyHealth = Robolectric.buildActivity(TrackMyHealthActivity.class, TrackMyHealthActivity.makeIntent(context)).setup().get();
        Shadows.shadowOf(trackMyHealth).clickMenuItem(R.id.wp_trackmyhealth_google_fit);
        // The menu item starts the links screen for a result; the test waits for that start, then
        // builds the activity from its intent.
        LibraryTestSupport.await(() -> Shadows.shadowOf(trackMyHealth).peekNextStartedActivityForResult() != null);
        ComponentActivity links = Robolectric.buildActivity(ComponentActivity.class,
                Shadows.shadowOf(trackMyHealth).getNextStartedActivityForResult().intent).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(links);
        Switch fitSwitch = links.findViewById(R.id.wp_google_fit_switch);
        // The server's link map is keyed by this device id.
        String deviceId = DeviceStateUtil.getDeviceId();

        // connect: the account signs in, its tokens are fetched and the device is linked
        links.findViewById(R.id.wp_google_fit_switch_container).performClick();
        // The sign-in request's own intent is fed back as its result data, with RESULT_OK.
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(signIn, Activity.RESULT_OK, signIn);
        // The result intent is expected to report status 1 after connecting and -1 after
        // disconnecting. getIntExtra gives 0 while the extra is absent, so neither wait can pass
        // early.
        LibraryTestSupport.await(() -> shadow.getResultIntent() != null
                && shadow.getResultIntent().getIntExtra(GoogleFitLinksFragment.KEY_CONNECTION_STATUS, 0) == 1);
        assertTrue(fitSwitch.isChecked());
        assertTrue(HealthSummaryRoutes.FIT_LINKS.containsKey(deviceId));
        // The second element of the device's link is the id the server files readings under.
        String linkedId = HealthSummaryRoutes.FIT_LINKS.get(deviceId)[1];

        // sync now: the account's readings reach the organization
        shadow.clickMenuItem(R.id.wp_gft_sync_now);
        // The wait needs a reading for the linked id that starts with 3:76. Once that arrives, a
        // reading starting with 1: must be present too.
        LibraryTestSupport.await(() -> HealthSummaryRoutes.READINGS.containsKey(linkedId)
                && HealthSummaryRoutes.READINGS.get(linkedId).stream().anyMatch(r -> r.startsWith("3:76")));
        assertTrue(HealthSummaryRoutes.READINGS.get(linkedId).stream().anyMatch(r -> r.startsWith("1:")));

        // another linked device is unlinked
        links.findViewById(R.id.wp_google_fit_unlink).performClick();
        confirm();
        // After the confirmation, the server is expected to record DEV-IPHONE as unlinked.
        LibraryTestSupport.await(() -> HealthSummaryRoutes.UNLINKED.contains("DEV-IPHONE"));

        // disconnect: access is revoked and the link removed
        links.findViewById(R.id.wp_google_fit_switch_container).performClick();
        confirm();
        LibraryTestSupport.await(() -> !HealthSummaryRoutes.FIT_LINKS.containsKey(deviceId));
        LibraryTestSupport.await(() -> shadow.getResultIntent().getIntExtra(GoogleFitLinksFragment.KEY_CONNECTION_STATUS, 0) == -1);
        assertTrue(!fitSwitch.isChecked());
    }
}
