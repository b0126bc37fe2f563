// Stand-in for Google Sign-In's client (play-services-auth): the sign-in screen's intent picks the
// device's Google account (AccountManager); revoking access forgets the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    /** The sign-in screen; its result data is this intent, answered for the device's first Google account. */
    public Intent getSignInIntent() {
        // Picks the device's first Google account with no picker and a random auth code, unlike
        // Google Sign-In.
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleSignIn.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            intent.putExtra(GoogleSignIn.EXTRA_EMAIL, accounts[0].name);
            if (options.serverClientId != null) {
                intent.putExtra(GoogleSignIn.EXTRA_AUTH_CODE, UUID.randomUUID().toString());
            }
        }
        return intent;
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}
