/*
 * Checks password sign-in against the StubServer for a right and a wrong password. On success the
 * user, their two people and the core session's organization context are loaded. On failure the
 * result Intent decodes to LoginResult.Failed and the library stays signed out. setUp resets the
 * library and shows a new login screen before each test.
 */
package epic.mychart.android.library;

import android.app.Activity;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.api.shared.WPAPIPersonManager;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.prelogin.AuthenticationService;

import java.util.List;

import static epic.mychart.android.library.LibraryTestSupport.PASSWORD;
import static epic.mychart.android.library.LibraryTestSupport.USER;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private LibraryTestSupport.LoginScreen screen;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.startLibrary();
        screen = LibraryTestSupport.showLoginScreen();
    }

    @Test
    public void passwordSignInLoadsTheUserTheirPatientsAndTheCoreSession() {
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(screen, USER, PASSWORD));

        assertEquals(WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus());
        List<IWPPerson> people = WPAPIPersonManager.getPersonList();
        assertEquals(2, people.size());
        assertEquals("Sam Rivera", people.get(1).getName());
        // getContext with no arguments returns the current organization context; its organization
        // and first user then select the context listing that user's patients.
        OrganizationContext organization = ContextProvider.get().getContext();
        assertEquals("QUALETRA", organization.getOrganization().getIdentifier());
        // The two patients in the core session match the two people in the library's person list.
        assertEquals(2, ContextProvider.get().getContext(organization.getOrganization(), organization.getUsers().get(0)).getPatients().size());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheLoginFailedMessage() {
        // A refused password comes back as RESULT_CANCELED, not as an exception, with the details
        // in the result Intent.
        assertEquals(Activity.RESULT_CANCELED, LibraryTestSupport.signIn(screen, USER, "wrong"));

        AuthenticationService.LoginResult result = WPAPIAuthentication.getLoginResult(screen.lastResult());
        assertEquals(AuthenticationService.LoginResult.Failed, result);
        // The message is compared with the string resource itself, so the check holds in whatever
        // locale the test runs.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wp_login_alertloginfailed),
                result.getErrorMessage(RuntimeEnvironment.getApplication()));
        assertEquals(WPAPIUserManager.AuthenticationStatus.NOT_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus());
    }
}
