/*
 * Robolectric tests of the account settings screen, each run after a fresh library start and
 * sign-in against the stub server. Each test opens the screen through its deep link and drives one
 * row: device removal, push enabling, prelogin COVID onboarding, arrival permissions,
 * linked-account refresh, two-factor opt-in, and biometric and passcode login. Robolectric records
 * the activities the screen starts but does not run them, so each test builds the started screen
 * from its recorded intent and hands that screen's result back with receiveResult. Server effects
 * are checked through the static maps of the stub route classes.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.infectioncontrol.CovidTestSupport;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.location.arrivalpermissions.ArrivalPermissionsFragment;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import stubs.server.HealthSummaryRoutes;
import stubs.server.TwoFactorRoutes;

import java.time.Duration;

import static epic.mychart.android.library.LibraryTestSupport.PASSWORD;
import static epic.mychart.android.library.LibraryTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Account settings, opened by their link in the app. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    /**
     * Application context, used to resolve string resources so that row titles match whatever the
     * resources hold, and to reach the notification service.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Server base URL returned by startLibrary; the linked-accounts test builds the completion URL
     * from it.
     */
    private String base;

    /**
     * Runs before each test; the login screen must finish with RESULT_OK, otherwise every test
     * fails here before it opens any screen.
     */
    @Before
    public void signIn() throws Exception {
        base = LibraryTestSupport.startLibrary();
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(LibraryTestSupport.showLoginScreen(), USER, PASSWORD));
    }

    /**
     * setup() runs create, start and resume. The reset-password row is awaited as the sign that
     * the device list has been filled, so the rows are there before a test clicks. Each call
     * builds a new activity instance, which is how the push test sees a list rebuilt from current
     * data.
     */
    private AccountSettingsActivity open() {
        Intent intent = WPAPIActivity.makeIntentForActivity("epichttp://accountsettings", context);
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup().get();
        LibraryTestSupport.await(() -> row(activity, context.getString(R.string.wp_devices_reset_password)) != null);
        return activity;
    }

    /**
     * Scans only the direct children of the devices list and returns the first one whose title
     * equals the given text exactly. It returns null when the list is absent or nothing matches,
     * and tests rely on that null to prove that a row is gone.
     */
    private static View row(Activity activity, String title) {
        ViewGroup list = activity.findViewById(R.id.wp_devices_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.wp_devices_row_title);
            // contentEquals compares against the CharSequence as it is, so styled title text also
            // matches without first being converted to a String.
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The latest dialog may be a framework or an AppCompat AlertDialog; the two share no getButton
     * method, so the dialog is cast by its type. If no dialog was shown, null falls through to the
     * else branch and getButton throws.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Removing one device must take away both its row and its entry in the stub's device map; the
     * remove-all row must then vanish after it is confirmed.
     */
    @Test
    public void devicesAreRemovedOneOrAll() {
        AccountSettingsActivity activity = open();
        assertNotNull(row(activity, "Alex's iPad"));
        // Checking the server entry first makes the later absence check show a real removal.
        assertTrue(HealthSummaryRoutes.DEVICES.containsKey("DEV-IPAD"));

        row(activity, "Alex's iPad").performClick();
        confirm();
        // Removal goes through the server and finishes later, so the test polls for the row to
        // disappear instead of checking at once.
        LibraryTestSupport.await(() -> row(activity, "Alex's iPad") == null);
        assertFalse(HealthSummaryRoutes.DEVICES.containsKey("DEV-IPAD"));

        row(activity, context.getString(R.string.wp_device_removealltitle)).performClick();
        confirm();
        LibraryTestSupport.await(() -> row(activity, context.getString(R.string.wp_device_removealltitle)) == null);
    }

    /**
     * The device record stored on the server must carry the token held by the push manager and the
     * enabled flag, and a freshly opened screen must no longer offer the enable row.
     */
    @Test
    public void pushIsTurnedOnForThisDeviceWithThePushServiceToken() {
        String enablePush = context.getString(R.string.wp_devices_enable_push);
        row(open(), enablePush).performClick();
        String deviceId = DeviceStateUtil.getCurrentDevice().getDeviceId();
        // The current device's key is awaited as the sign that registration has reached the
        // server; only then is the stub's record read.
        LibraryTestSupport.await(() -> DeviceStateUtil.getCurrentDevice().getDeviceKey() != null);
        JsonObject device = HealthSummaryRoutes.DEVICES.get(deviceId);
        assertEquals(PushNotificationManager.getInstance().getPushToken(), device.get("pushToken").getAsString());
        assertTrue(device.get("pushEnabled").getAsBoolean());
        assertNull(row(open(), enablePush));
    }

    /** Starts the screen that the settings started for a result, as the system would. */
    private static ComponentActivity startedComponent(ShadowActivity settings) {
        // peek leaves the intent in Robolectric's queue, so a later
        // getNextStartedActivityForResult still returns the same intent, as the COVID step needs.
        return Robolectric.buildActivity(ComponentActivity.class, settings.peekNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Onboarding is stepped through with Next and then Turn on, and its result is handed back to
     * the settings screen. The restricted COVID token must then be stored for the signed-in user,
     * and the arrival row must open a component whose first fragment is the permissions fragment.
     */
    @Test
    public void preloginCovidEntryStoresTheTokenAndArrivalEntryOpensItsPermissions() {
        AccountSettingsActivity activity = open();
        ShadowActivity settings = Shadows.shadowOf(activity);
        row(activity, context.getString(R.string.wp_devices_prelogin_covid)).performClick();
        ComponentActivity onboarding = startedComponent(settings);
        CovidTestSupport.click(onboarding.getWindow().getDecorView(), "Next");
        CovidTestSupport.click(onboarding.getWindow().getDecorView(), "Turn on");
        // Taking the intent from the queue here also removes it, so the next peek in the arrival
        // step sees the arrival screen's intent and not this one.
        settings.receiveResult(settings.getNextStartedActivityForResult().intent, Activity.RESULT_OK, Shadows.shadowOf(onboarding).getResultIntent());
        IAuthenticationComponentAPI auth = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // The token is stored only after the result has been handled, so the test waits for it
        // instead of reading it straight away.
        LibraryTestSupport.await(() -> auth.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, "QUALETRA"));
        assertEquals(USER, auth.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus).getUsername());

        // The same startedComponent helper is reused, so the arrival row is expected to start its
        // screen for a result as well.
        row(activity, context.getString(R.string.wp_devices_arrival)).performClick();
        assertTrue(startedComponent(settings).getSupportFragmentManager().getFragments().get(0) instanceof ArrivalPermissionsFragment);
    }

    /**
     * While the app is in front, a completed manage-accounts workflow must end in a dialog naming
     * the updated organization. Once the app is in the background, a second refresh must report an
     * unreachable organization through a notification instead.
     */
    @Test
    public void linkedAccountsRefreshShowsItsResultInADialogInFrontOrANotificationWhenAway() {
        AccountSettingsActivity activity = open();
        row(activity, context.getString(R.string.wp_community_link_my_accounts_title)).performClick();
        // the process's foreground tracker, a provider the system creates at start; then the screen opens
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // The manage screen is started without a result, so its intent comes from
        // getNextStartedActivity rather than the for-result queue.
        ActivityController<WebCommunityManageMyAccountsActivity> manage = Robolectric.buildActivity(WebCommunityManageMyAccountsActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        WebView web = manage.get().findViewById(R.id.WebView_WebView);
        // The WebView's client is used only after a URL has loaded, so the page is known to be
        // running before the completion link is simulated.
        LibraryTestSupport.await(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        // the page ends its workflow
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "/MyChart/inside.asp?mode=communitymanage&moworkflow=completeandclose");
        assertTrue(manage.get().isFinishing());
        // The expected text is the resource string formatted with the organization's name.
        String done = context.getString(R.string.wp_community_update_done, "Eastview Hospital");
        LibraryTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(done, Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the app goes away
        manage.pause().stop();
        // ProcessLifecycleOwner reports that the process has gone to the background only after a
        // short delay, so the main looper is idled for one second to let that report go out.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CommunityUtil.refreshLinkedAccounts(context);
        ShadowNotificationManager notifications = Shadows.shadowOf(context.getSystemService(NotificationManager.class));
        LibraryTestSupport.await(() -> notifications.size() > 0);
        // by now the organization still loading at the first refresh is done, and one could not be reached
        assertEquals(context.getString(R.string.wp_community_update_failed, "Riverview Hospital"),
                Shadows.shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString());
    }

    /**
     * The opt-in screen must first show the off status. One tap on the toggle must finish the
     * screen with RESULT_OK and set Enabled in the stub's two-factor settings for the account
     * shown.
     */
    @Test
    public void twoFactorEntryOpensTheOptInScreenWhichTurnsItOnOnTheServer() {
        AccountSettingsActivity activity = open();
        row(activity, context.getString(R.string.wp_devices_two_factor)).performClick();
        ComponentActivity optIn = startedComponent(Shadows.shadowOf(activity));
        View screen = optIn.getWindow().getDecorView();
        assertEquals(context.getString(R.string.wp_two_factor_is_off), ((TextView) screen.findViewById(R.id.wp_two_factor_opt_in_status)).getText().toString());
        screen.findViewById(R.id.wp_two_factor_opt_in_toggle).performClick();
        // The screen finishes only after the server call returns, so the test polls for it to
        // finish.
        LibraryTestSupport.await(optIn::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(optIn).getResultCode());
        assertTrue(TwoFactorRoutes.SETTINGS.get("WPR-1001").get("Enabled").getAsBoolean());
    }

    /** Verifies the password on the screen the settings started, and hands its result back. */
    private static void verifyPassword(AccountSettingsActivity activity) {
        ShadowActivity settings = Shadows.shadowOf(activity);
        // The verify screen may be started after asynchronous work, so the test waits for its
        // intent before taking it from the queue.
        LibraryTestSupport.await(() -> settings.peekNextStartedActivityForResult() != null);
        Intent verifyIntent = settings.getNextStartedActivityForResult().intent;
        VerifyPasswordActivity verify = Robolectric.buildActivity(VerifyPasswordActivity.class, verifyIntent).setup().get();
        ((EditText) verify.findViewById(R.id.wp_verify_password_entry)).setText(PASSWORD);
        verify.findViewById(R.id.wp_verify_password_continue).performClick();
        LibraryTestSupport.await(verify::isFinishing);
        // The verify screen's result intent is passed back as the settings screen's activity
        // result, just as the system would deliver it.
        settings.receiveResult(verifyIntent, Activity.RESULT_OK, Shadows.shadowOf(verify).getResultIntent());
    }

    /**
     * Turning biometric login on takes a confirmation and then a password check; the switch must
     * end up checked, with the user name stored. Turning it off takes only a confirmation.
     */
    @Test
    public void biometricLoginIsTurnedOnWithTheVerifiedPasswordAndOff() {
        AccountSettingsActivity activity = open();
        String biometric = context.getString(R.string.wp_devices_biometric);
        row(activity, biometric).performClick();
        // Waiting for a showing dialog keeps confirm from pressing a dialog that has not opened
        // yet.
        LibraryTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        verifyPassword(activity);
        // The row is looked up again on each poll rather than held, so the check always reads the
        // row that is on screen at that moment.
        LibraryTestSupport.await(() -> ((Switch) row(activity, biometric).findViewById(R.id.wp_devices_row_switch)).isChecked());
        assertEquals(USER, DeviceStateUtil.getStoredUsername("QUALETRA"));

        row(activity, biometric).performClick();
        // isShowing matters here, because the dialog from the earlier step may still be the latest
        // one recorded even after it has closed.
        LibraryTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        LibraryTestSupport.await(() -> !((Switch) row(activity, biometric).findViewById(R.id.wp_devices_row_switch)).isChecked());
    }

    /**
     * A wrong password must show an error and keep the verify screen open, and the right one must
     * finish it. Passcode setup then follows, and afterwards the switch is on and an
     * update-passcode row appears.
     */
    @Test
    public void passcodeLoginIsTurnedOnAfterThePasswordIsVerified() {
        AccountSettingsActivity activity = open();
        row(activity, context.getString(R.string.wp_devices_passcode)).performClick();
        ShadowActivity settings = Shadows.shadowOf(activity);
        // Unlike verifyPassword, this reads the queue without waiting, so the verify screen must
        // be started as part of the click itself.
        Intent verifyIntent = settings.getNextStartedActivityForResult().intent;
        VerifyPasswordActivity verify = Robolectric.buildActivity(VerifyPasswordActivity.class, verifyIntent).setup().get();

        ((EditText) verify.findViewById(R.id.wp_verify_password_entry)).setText("wrong");
        verify.findViewById(R.id.wp_verify_password_continue).performClick();
        TextView error = verify.findViewById(R.id.wp_verify_password_error);
        // A non-empty error text is the sign that the wrong password was rejected; only then is
        // the right password entered.
        LibraryTestSupport.await(() -> error.length() > 0);
        ((EditText) verify.findViewById(R.id.wp_verify_password_entry)).setText(PASSWORD);
        verify.findViewById(R.id.wp_verify_password_continue).performClick();
        LibraryTestSupport.await(verify::isFinishing);

        settings.receiveResult(verifyIntent, Activity.RESULT_OK, Shadows.shadowOf(verify).getResultIntent());
        Intent passcodeIntent = settings.getNextStartedActivityForResult().intent;
        assertEquals(PasscodeSettingActivity.class.getName(), passcodeIntent.getComponent().getClassName());
        PasscodeSettingActivity passcode = Robolectric.buildActivity(PasscodeSettingActivity.class, passcodeIntent).setup().get();
        ((EditText) passcode.findViewById(R.id.wp_passcode_entry)).setText("1357");
        ((EditText) passcode.findViewById(R.id.wp_passcode_entry)).setText("1357");
        LibraryTestSupport.await(passcode::isFinishing);

        // The passcode screen's result carries no data, so only the result code reaches the
        // settings screen.
        settings.receiveResult(passcodeIntent, Activity.RESULT_OK, null);
        Switch toggle = row(activity, context.getString(R.string.wp_devices_passcode)).findViewById(R.id.wp_devices_row_switch);
        assertTrue(toggle.isChecked());
        assertNotNull(row(activity, context.getString(R.string.wp_passcode_update_title)));
    }
}
