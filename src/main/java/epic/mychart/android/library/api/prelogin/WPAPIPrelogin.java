package epic.mychart.android.library.api.prelogin;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity.AcctManagementType;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The organization's account pages that are used before login.
 */
public final class WPAPIPrelogin {

    private WPAPIPrelogin() {
    }

    /** The sign-up page, or null when the app has no organization of its own. */
    public static Intent makeSignUpIntent(Context context) {
        WebServer server = WebServer.createBrandedServer(context);
        // Without a branded server there is no organization whose sign-up page could open.
        if (server == null) {
            return null;
        }
        // The AcctManagementType decides which account page the web view loads.
        return AccountManagementWebViewActivity.makeIntent(context, server, AcctManagementType.SignUp);
    }

    /** The forgotten-username page, or null when the app has no organization of its own. */
    public static Intent makeRecoverUsernameIntent(Context context) {
        WebServer server = WebServer.createBrandedServer(context);
        // Without a branded server there is no organization whose username page could open.
        if (server == null) {
            return null;
        }
        return AccountManagementWebViewActivity.makeIntent(context, server, AcctManagementType.UsernameRecovery);
    }

    /** The forgotten-password page. */
    public static Intent makeRecoverPasswordIntent(Context context) {
        return AccountManagementWebViewActivity.makeIntent(context, WebServer.createBrandedServer(context), AcctManagementType.PasswordRecovery);
    }
}
