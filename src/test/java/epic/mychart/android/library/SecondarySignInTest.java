/*
 * Tests sign-in without a password, by a device passcode and by the biometric prompt, once a
 * password sign-in has set them up. setUp signs in, drives PasscodeSettingActivity to store the
 * passcode 1234, and waits for that screen to finish. Each test then logs out, so later sign-ins
 * run against the stored device state. Results land in the LoginScreen's lists, and each wait
 * lasts until a list grows past its earlier size before the newest entry is read.
 */
package epic.mychart.android.library;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import androidx.biometric.BiometricPrompt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.DeviceStateUtil;

import static epic.mychart.android.library.LibraryTestSupport.PASSWORD;
import static epic.mychart.android.library.LibraryTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sign-in by a passcode set on this device, and by the device's biometric prompt. */
@RunWith(RobolectricTestRunner.class)
public class SecondarySignInTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LibraryTestSupport.LoginScreen screen;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.startLibrary();
        screen = LibraryTestSupport.showLoginScreen();
        // A full password sign-in comes first, because the passcode set-up is opened with the
        // password just verified.
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(screen, USER, PASSWORD));
        // the settings screen opens the passcode set-up with the password the user just verified
        PasscodeSettingActivity setting = Robolectric.buildActivity(PasscodeSettingActivity.class,
                PasscodeSettingActivity.makeIntent(context, PasscodeSettingActivity.PasscodeSettingType.NEW, PASSWORD)).setup().get();
        EditText entry = setting.findViewById(R.id.wp_passcode_entry);
        // The code is typed twice, once to enter it and once to confirm it; the screen finishes
        // once both match.
        entry.setText("1234");
        entry.setText("1234");
        // Finishing marks the passcode set-up as done; without this wait a test could log out
        // before it completes.
        LibraryTestSupport.await(setting::isFinishing);
    }

    private AuthenticationService.LoginResult passcodeSignIn(String passcode) {
        // The count is taken before the call, so the wait only ends on the result this call adds.
        int count = screen.resultCodes.size();
        WPAPIAuthentication.loginWithPasscode(screen, passcode, 2);
        LibraryTestSupport.await(() -> screen.resultCodes.size() > count);
        // Decodes the LoginResult from the newest result Intent, whatever its result code.
        return WPAPIAuthentication.getLoginResult(screen.lastResult());
    }

    @Test
    public void aPasscodeSignsInAndFiveWrongOnesTurnItOff() {
        // Logging out leaves the passcode enabled on the device, as the next line checks.
        WPAPIAuthentication.logout(screen.requireActivity());
        assertTrue(WPAPIAuthentication.isPasscodeEnabled(context));

        passcodeSignIn("1234");
        assertEquals(Activity.RESULT_OK, (int) screen.resultCodes.get(screen.resultCodes.size() - 1));
        assertEquals(WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus());
        WPAPIAuthentication.logout(screen.requireActivity());

        // Attempts 1 to 4 each report an incorrect passcode; the fifth wrong one, below, reports
        // that the passcode has been turned off.
        for (int attempt = 1; attempt < 5; attempt++) {
            assertEquals(AuthenticationService.LoginResult.SecondaryLoginIncorrectPasscode, passcodeSignIn("9999"));
        }
        assertEquals(AuthenticationService.LoginResult.SecondaryLoginIncorrectPasscodeDisabled, passcodeSignIn("9999"));
        assertFalse(WPAPIAuthentication.isPasscodeEnabled(context));
        // Once disabled, even the right passcode fails, reported as an invalid auth token rather
        // than a wrong passcode.
        assertEquals(AuthenticationService.LoginResult.SecondaryLoginInvalidAuthToken, passcodeSignIn("1234"));
    }

    @Test
    public void theBiometricPromptSignsInWithTheStoredCredentials() {
        // what the settings screen does once the device is added for biometric sign-in
        DeviceStateUtil.enableBiometric(context);
        WPAPIAuthentication.logout(screen.requireActivity());
        assertTrue(WPAPIAuthentication.isBiometricEnabled(context));

        int count = screen.resultCodes.size();
        // The first biometric attempt is answered with failure and the user-cancel error code,
        // which the library reports as UserCanceled.
        WPAPIAuthentication.loginWithBiometric(screen, 3);
        assertTrue(BiometricPrompt.answerShownPrompt(false, BiometricPrompt.ERROR_USER_CANCELED));
        LibraryTestSupport.await(() -> screen.resultCodes.size() > count);
        assertEquals(AuthenticationService.LoginResult.UserCanceled, WPAPIAuthentication.getLoginResult(screen.lastResult()));

        // Marks the index at which this second attempt's result code will land.
        int before = screen.resultCodes.size();
        WPAPIAuthentication.loginWithBiometric(screen, 3);
        // Answering with success and no error code lets the library sign in with the credentials
        // it stored, ending fully authenticated.
        assertTrue(BiometricPrompt.answerShownPrompt(true, 0));
        LibraryTestSupport.await(() -> screen.resultCodes.size() > before);
        assertEquals(Activity.RESULT_OK, (int) screen.resultCodes.get(before));
        assertEquals(WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus());
    }
}
