/*
 * Exercises a signed-in session: the post-login tasks, switching the person shown, logging out,
 * and the idle sign-out. setUp resets the library and signs in with a password before every test,
 * so each starts fully authenticated. Asynchronous work is observed through a local broadcast, by
 * polling the main looper, or by advancing the looper's clock.
 */
package epic.mychart.android.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.api.shared.WPAPIPersonManager;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.AppSession;

import static epic.mychart.android.library.LibraryTestSupport.PASSWORD;
import static epic.mychart.android.library.LibraryTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The signed-in session: its start-up tasks, the person shown, the main screen, and its end. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LibraryTestSupport.LoginScreen screen;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.startLibrary();
        screen = LibraryTestSupport.showLoginScreen();
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(screen, USER, PASSWORD));
    }

    @Test
    public void thePostLoginTasksLoadBrandingAndTheOrganizationThenReportDone() {
        // A Boolean box stays null until the broadcast arrives, so null means no answer yet while
        // false would mean the tasks did not complete.
        Boolean[] complete = new Boolean[1];
        // The receiver is registered before the tasks start, so a broadcast sent quickly is not
        // missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                complete[0] = intent.getBooleanExtra("mychartRefTasksComplete", false);
            }
        }, new IntentFilter("mychartRefTasksFinished"));

        // The post-login tasks are started through the authentication component's hosting
        // application instance.
        IAuthenticationComponentHostingApplication.getInstance().performAsyncLoginTasks(context);
        LibraryTestSupport.await(() -> complete[0] != null);

        assertTrue(complete[0]);
        // The logo path is read from the web server held in AppSession, showing that the tasks
        // stored the branding the server sent.
        assertEquals("branding/OneChart/logo.png", AppSession.getWebServer().getBrandingConfiguration().getLogoPath());
    }

    @Test
    public void switchingThePersonShowsTheirRecordAndTheMainScreenFollowsTheLogin() {
        // Index 1 is the second person; switching updates both the patient API's current patient
        // and AppSession's.
        WPAPIPersonManager.setCurrentPerson(context, WPAPIPersonManager.getPersonList().get(1));

        assertEquals("Sam Rivera", WPAPIPatientManager.getCurrentPatient().getName());
        assertEquals("WPR-1002", AppSession.getCurrentPatient().getAccountId());
        // With no link pending, the main intent after sign-in targets ComponentActivity, not
        // DeepLinkMainActivity.
        Intent main = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).getMainActivityIntent(context);
        assertEquals(ComponentActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void logOutEndsTheSessionAndReturnsToTheAppsStart() {
        FragmentActivity activity = screen.requireActivity();
        // Logging out from the app's activity ends authentication and starts the next screen from
        // that activity.
        WPAPIAuthentication.logout(activity);

        assertEquals(WPAPIUserManager.AuthenticationStatus.NOT_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // The started component must equal the one in the package's launch intent, meaning the
        // app's own start screen.
        assertEquals(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(), next.getComponent());
    }

    @Test
    public void theIdleTimerSignsOutAfterTheOrganizationsPeriodWithoutActivity() {
        // Idling the looper for 14 minutes runs every timer due by then, and the session survives.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals(WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus());

        // Two more minutes, 16 in all, signs the user out, so the idle limit lies past 14 and no
        // later than 16 minutes.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(WPAPIUserManager.AuthenticationStatus.NOT_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus());
    }
}
