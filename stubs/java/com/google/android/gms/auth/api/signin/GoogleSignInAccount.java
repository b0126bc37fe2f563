// Stand-in for Google Sign-In's signed-in account (play-services-auth).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    /** The device account signed in; null when none was. */
    public Account getAccount() {
        return email == null ? null : new Account(email, GoogleSignIn.ACCOUNT_TYPE);
    }

    /**
     * Set even without requestEmail; Google Sign-In then gives null.
     */
    public String getEmail() {
        return email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
