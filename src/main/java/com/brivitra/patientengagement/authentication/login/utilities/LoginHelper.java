package com.brivitra.patientengagement.authentication.login.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;

import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Signs in to an organization of the login screen through the library's sign-in, and tells the
 * screen how it goes by a local broadcast: started, succeeded (the organization is remembered as
 * the default), or failed with a result code.
 */
public class LoginHelper {
    /**
     * Receivers must register with LocalBroadcastManager. These broadcasts never leave this
     * process.
     */
    public static final String LOGIN_EVENT_ACTION = "com.brivitra.patientengagement.authentication.LOGIN_EVENT";
    private static final String EXTRA_EVENT = "LoginHelper.EXTRA_EVENT";
    private static final String EXTRA_RESULT = "LoginHelper.EXTRA_RESULT";
    private static final String EXTRA_ORGANIZATION = "LoginHelper.EXTRA_ORGANIZATION";
    private static final String PREFERENCES = "LoginHelper";
    private static final String KEY_DEFAULT_ORGANIZATION = "DefaultOrganizationId";
    private static final int REQUEST_LOGIN = 2001;

    public enum LoginEventCode {
        START_LOGIN,
        LOGIN_SUCCESS,
        LOGIN_ERROR
    }

    /** Why a sign-in failed, with the alert's title and message. */
    public enum LoginResultCode {
        FAILED(R.string.wp_login_failed_general),
        PASSWORD_EXPIRED(R.string.wp_login_password_expired),
        MAX_PASSWORD_EXCEEDED(R.string.wp_login_max_attempts_exceeded),
        /**
         * This uses the same message as MAX_PASSWORD_EXCEEDED, so the screen can tell the two
         * apart only by the code.
         */
        MAX_PASSWORD_EXCEEDED_CAN_RESET(R.string.wp_login_max_attempts_exceeded),
        SERVER_ERROR(R.string.wp_login_server_error);

        private final int message;

        LoginResultCode(int message) {
            this.message = message;
        }

        public String getErrorMessage(Context context, OrganizationLogin organization) {
            return context.getString(message);
        }

        public String getErrorTitle(Context context, OrganizationLogin organization) {
            return context.getString(R.string.wp_login_failed_title, organization.getDisplayName(context));
        }

        /**
         * Both the plain max-attempts result and the cannot-reset one become
         * MAX_PASSWORD_EXCEEDED; only the resettable case keeps its own code. Any result not
         * listed, including ones added later, becomes FAILED.
         */
        static LoginResultCode of(AuthenticationService.LoginResult result) {
            switch (result) {
                case PasswordExpired:
                case SecondaryLoginPasswordExpired:
                    return PASSWORD_EXPIRED;
                case MaxAttemptsExceeded:
                case MaxAttemptsExceededCannotResetPassword:
                    return MAX_PASSWORD_EXCEEDED;
                case MaxAttemptsExceededCanResetPassword:
                    return MAX_PASSWORD_EXCEEDED_CAN_RESET;
                case LoginServerError:
                case ServerOverload:
                    return SERVER_ERROR;
                default:
                    return FAILED;
            }
        }
    }

    private LoginHelper() {
    }

    public static LoginEventCode getLoginEventCode(Intent intent) {
        // This is null when the intent did not come from this helper.
        return (LoginEventCode) intent.getSerializableExtra(EXTRA_EVENT);
    }

    public static LoginResultCode getLoginResultCode(Intent intent) {
        LoginResultCode code = (LoginResultCode) intent.getSerializableExtra(EXTRA_RESULT);
        // Start and success events carry no result, so they read as FAILED here. Check the event
        // code first.
        return code == null ? LoginResultCode.FAILED : code;
    }

    public static String getLoginOrganizationId(Intent intent) {
        return intent.getStringExtra(EXTRA_ORGANIZATION);
    }

    /** The organization last signed in to on this device, or null. */
    public static String getDefaultOrganizationId(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_DEFAULT_ORGANIZATION, null);
    }

    /** Signs in with the username and password the user entered on the organization's card. */
    public static void login(Context context, OrganizationLogin organization, String username, String password) {
        // START_LOGIN goes out before the request, so the screen can show progress.
        send(context, LoginEventCode.START_LOGIN, null, organization);
        // The context must be a FragmentActivity and the entry a WebServer, or the casts throw
        // ClassCastException.
        AuthenticationService.loginWithCredentials(new Host((FragmentActivity) context, organization), username, password,
                (WebServer) organization.getOrganization(), REQUEST_LOGIN);
    }

    /**
     * Signs in with a single sign-on token the user's identity provider issued (from a token login
     * link), which stands for the password.
     */
    public static void loginWithToken(Context context, OrganizationLogin organization, String username, String token, boolean changedLogin) {
        send(context, LoginEventCode.START_LOGIN, null, organization);
        // The token is passed in the password's place.
        AuthenticationService.loginWithCredentials(new Host((FragmentActivity) context, organization), username, token,
                (WebServer) organization.getOrganization(), REQUEST_LOGIN);
    }

    private static void send(Context context, LoginEventCode event, LoginResultCode result, OrganizationLogin organization) {
        Intent intent = new Intent(LOGIN_EVENT_ACTION)
                .putExtra(EXTRA_EVENT, event)
                .putExtra(EXTRA_RESULT, result)
                .putExtra(EXTRA_ORGANIZATION, organization.getOrganizationId());
        // The broadcast is delivered later on the main thread, not during this call.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The login screen's activity, as the library's sign-in reports to it. */
    private static class Host implements AuthenticationService.LoginActivityHost {
        private final FragmentActivity activity;
        private final OrganizationLogin organization;

        Host(FragmentActivity activity, OrganizationLogin organization) {
            this.activity = activity;
            this.organization = organization;
        }

        @Override
        public FragmentActivity getFragmentActivity() {
            return activity;
        }

        @Override
        public Fragment getFragment() {
            return null;
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            if (resultCode == Activity.RESULT_OK) {
                // The default is saved before LOGIN_SUCCESS goes out. apply() updates the
                // in-memory preferences at once, so a receiver calling getDefaultOrganizationId
                // already sees the new value.
                activity.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putString(KEY_DEFAULT_ORGANIZATION, organization.getOrganizationId()).apply();
                send(activity, LoginEventCode.LOGIN_SUCCESS, null, organization);
            } else {
                // Any result but RESULT_OK, a cancel included, is reported as an error.
                send(activity, LoginEventCode.LOGIN_ERROR, LoginResultCode.of(AuthenticationService.getLoginResultFromIntent(intent)), organization);
            }
        }
    }
}
