/*
 * Exposes sign-in to the host app by wrapping the app's listener in an
 * AuthenticationService.LoginActivityHost and passing it on with the caller's request code.
 * Activity starts go through WorkflowScreenFragment, added as a child of the listener's fragment.
 * Results are forwarded to that fragment's onActivityResult. The listener must therefore return a
 * non-null fragment before any login call is made. The passcode and biometric checks read their
 * answer from the branded server.
 */
package epic.mychart.android.library.api.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.BinaryUtil;

/**
 * Signs the user in and out of the branded organization. Results come back to the listener's
 * fragment as an activity result with the given request code; read them with
 * {@link #getLoginResult(Intent)}.
 */
public final class WPAPIAuthentication {

    private WPAPIAuthentication() {
    }

    /**
     * The screen that asks for a login.
     */
    public interface IWPOnLoginListener {
        FragmentActivity getFragmentActivity();

        Fragment getFragment();

        Context getContext();
    }

    /** Hands the login's activity starts and results to the listener's fragment or activity. */
    private static AuthenticationService.LoginActivityHost host(final IWPOnLoginListener listener) {
        // A new adapter is made on each call, and it reads the listener only when one of its
        // methods runs. The fragment is therefore looked up at each start or result, not when
        // login is called.
        return new AuthenticationService.LoginActivityHost() {
            @Override
            public Context getContext() {
                return listener.getContext();
            }

            @Override
            public FragmentActivity getFragmentActivity() {
                return listener.getFragmentActivity();
            }

            @Override
            public Fragment getFragment() {
                return listener.getFragment();
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                // Starting through the child fragment lets the sign-in's screens return their
                // results there first; only login results other than a user cancel are passed on
                // to the app's fragment.
                WorkflowScreenFragment.start(listener.getFragment(), intent, requestCode);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                listener.getFragment().onActivityResult(requestCode, resultCode, intent);
            }
        };
    }

    public static void login(IWPOnLoginListener listener, String username, String password, int requestCode) {
        AuthenticationService.loginForBrandedApp(host(listener), username, password, false, requestCode);
    }

    public static void loginWithPasscode(IWPOnLoginListener listener, String passcode, int requestCode) {
        AuthenticationService.loginWithPasscode(host(listener), passcode, requestCode);
    }

    public static void loginWithBiometric(IWPOnLoginListener listener, int requestCode) {
        AuthenticationService.loginWithBiometric(host(listener), requestCode);
    }

    public static boolean isPasscodeEnabled(Context context) {
        // When createBrandedServer returns null, both checks answer false instead of throwing a
        // NullPointerException.
        WebServer server = WebServer.createBrandedServer(context);
        return server != null && server.hasPasscodeSetUp();
    }

    public static boolean isBiometricEnabled(Context context) {
        WebServer server = WebServer.createBrandedServer(context);
        return server != null && server.hasBiometricsSetUp(context);
    }

    public static AuthenticationService.LoginResult getLoginResult(Intent data) {
        return AuthenticationService.getLoginResultFromIntent(data);
    }

    /** Signs the user out and returns to the app's start. */
    public static void logout(Activity activity) {
        BinaryUtil.logout(activity, false, false);
    }
}
