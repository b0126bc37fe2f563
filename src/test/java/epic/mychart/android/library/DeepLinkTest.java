/*
 * Checks that feature links open their screens only for a person whose security allows them. This
 * holds both when the app asks for an intent and when a tapped notification reopens the app. Each
 * test starts with a reset library and a fresh login screen, then signs in before probing links.
 * In the person list, the first person is allowed some features and the second is refused them.
 * makeIntentForActivity takes no person, so switching the current person with setCurrentPerson
 * changes what it returns. Notification links travel as a pending URL that DeepLinkMainActivity
 * picks up when it is set up.
 */
package epic.mychart.android.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.brivitra.patientengagement.infectioncontrol.barcodedisplay.CovidStatusFragment;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.api.shared.WPAPIPersonManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.springboard.DeepLinkMainActivity;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.AppSession;

import static epic.mychart.android.library.LibraryTestSupport.PASSWORD;
import static epic.mychart.android.library.LibraryTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Links to the portal's features (epichttp:// in the app, epicmychart:// in notifications). */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * The Robolectric application, on which startLibrary runs onCreate, passed wherever the
     * library needs a Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private LibraryTestSupport.LoginScreen screen;

    /**
     * Runs before every test so each starts from a reset library and a new login screen, which
     * signIn needs to deliver its result to.
     */
    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.startLibrary();
        screen = LibraryTestSupport.showLoginScreen();
    }

    @Test
    public void aLinkOpensItsFeatureOnlyForAPersonWithItsSecurity() {
        // Asked before any sign-in and with no person, the access check answers NOT_AUTHENTICATED
        // rather than MISSING_SECURITY.
        assertEquals(WPAccessResult.NOT_AUTHENTICATED, WPAPIActivity.accessResultForActivity("epichttp://messages", null));
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(screen, USER, PASSWORD));
        // Indexes 0 and 1 rely on the signed-in user having at least two people, in this order.
        IWPPerson alex = WPAPIPersonManager.getPersonList().get(0);
        IWPPerson sam = WPAPIPersonManager.getPersonList().get(1);

        // For the same person the access result and the intent agree: ACCESS_ALLOWED comes with an
        // intent, and MISSING_SECURITY with null.
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIActivity.accessResultForActivity("epichttp://medadvice", alex));
        assertNotNull(WPAPIActivity.makeIntentForActivity("epichttp://medadvice", context));
        assertEquals(WPAccessResult.MISSING_SECURITY, WPAPIActivity.accessResultForActivity("epichttp://billing/summary", alex));
        assertNull(WPAPIActivity.makeIntentForActivity("epichttp://billing/summary", context));

        // makeIntentForActivity takes no person, so this switch is what makes its null result
        // below apply to the second person.
        WPAPIPersonManager.setCurrentPerson(context, sam);
        assertEquals(WPAccessResult.MISSING_SECURITY, WPAPIActivity.accessResultForActivity("epichttp://medadvice", sam));
        assertNull(WPAPIActivity.makeIntentForActivity("epichttp://medadvice", context));
    }

    /** The main screen after the login opens the tapped notification's feature for its patient. */
    private Intent openNotification(String link) {
        // The link is queued before the main intent is built and the activity set up, so
        // DeepLinkMainActivity finds it when it is created.
        PushNotificationManager.getInstance().setPendingUrl(link);
        // The registered MyChartRef component API builds the main-screen intent; with a link
        // pending it must target DeepLinkMainActivity.
        Intent main = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).getMainActivityIntent(context);
        assertEquals(DeepLinkMainActivity.class.getName(), main.getComponent().getClassName());
        // setup() runs create, start and resume, during which the activity starts the linked
        // screen; getNextStartedActivity hands back that intent, or null if nothing was started.
        DeepLinkMainActivity activity = Robolectric.buildActivity(DeepLinkMainActivity.class, main).setup().get();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aNotificationLinkOpensItsFeatureForItsPatient() {
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(screen, USER, PASSWORD));

        // The wprid parameter selects the patient: after opening, the current patient's account is
        // WPR-1001 and the target is the result detail screen.
        Intent opened = openNotification("epicmychart://labdetail?orgid=QUALETRA&wprid=WPR-1001&id=R-77");
        assertEquals(TestResultDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("WPR-1001", AppSession.getCurrentPatient().getAccountId());

        // Sam's record is shown, but his proxy has no access to result details: the main screen (the home page) opens
        opened = openNotification("epicmychart://labdetail?orgid=QUALETRA&wprid=WPR-1002&id=R-78");
        assertEquals("WPR-1002", AppSession.getCurrentPatient().getAccountId());
        // The patient switch still happens, but the target falls back to ComponentActivity instead
        // of the result details.
        assertEquals(ComponentActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void covidStatusLinkOpensTheComponentsScreenInTheComponentHost() {
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(screen, USER, PASSWORD));
        // The covidstatus link resolves to an intent for ComponentActivity, which hosts the
        // feature's fragment.
        Intent intent = WPAPIActivity.makeIntentForActivity("epichttp://covidstatus", context);
        ComponentActivity host = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        // The card's views appear asynchronously after setup, so the test polls the main looper
        // until the patient-name view exists.
        LibraryTestSupport.await(() -> host.findViewById(com.brivitra.patientengagement.infectioncontrol.R.id.wp_covid_status_card_patient_name) != null);
        // The feature's fragment must be the one placed in the host's component container.
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.wp_component_container) instanceof CovidStatusFragment);

        // Switching to the second person and checking with AppSession's current patient shows that
        // this person is refused the feature, so no intent is made.
        WPAPIPersonManager.setCurrentPerson(context, WPAPIPersonManager.getPersonList().get(1));
        assertEquals(WPAccessResult.MISSING_SECURITY, WPAPIActivity.accessResultForActivity("epichttp://covidstatus", AppSession.getCurrentPatient()));
        assertNull(WPAPIActivity.makeIntentForActivity("epichttp://covidstatus", context));
    }
}
