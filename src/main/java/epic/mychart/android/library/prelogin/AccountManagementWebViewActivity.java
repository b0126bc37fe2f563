package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.customactivities.TitledWebViewActivity;

import java.util.ArrayList;

/**
 * The organization's account pages used before login: sign up, and recovery of a forgotten
 * username or password.
 */
public class AccountManagementWebViewActivity extends TitledWebViewActivity {

    public enum AcctManagementType {
        SignUp,
        ResetPasswordOnMaxPasswordAttemptsExceeded,
        PasswordRecovery,
        UsernameRecovery
    }

    public static Intent makeIntent(Context context, WebServer server, AcctManagementType type) {
        String url;
        switch (type) {
            case SignUp:
                url = server.getSignupUrl();
                break;
            case UsernameRecovery:
                url = server.getUsernameRecoveryUrl();
                break;
            default:
                url = server.getPasswordRecoveryUrl();
                break;
        }
        Intent intent = new Intent(context, AccountManagementWebViewActivity.class);
        intent.putExtra("titled web url", url);
        intent.putExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#button", 1);
        intent.putExtra("titled web allowed hosts", new ArrayList<>(server.getAllowedHosts()));
        return intent;
    }
}
