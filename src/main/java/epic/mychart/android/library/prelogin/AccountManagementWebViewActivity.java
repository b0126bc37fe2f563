/*
 * Builds the launch intent for an account page used before login, and finds the page in the
 * directory when no URL came with it. makeIntent stores the URL, allowed hosts, organization id
 * and page type as extras. setupWebView uses that URL if it has one; otherwise it loads the
 * phonebook, rebuilds the URL and hosts from the entry with the stored id, and then runs the
 * parent setup.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.CookieManager2;
import epic.mychart.android.library.utilities.StringHelper;

import java.util.ArrayList;

/**
 * The organization's account pages used before login: sign up, and recovery of a forgotten
 * username or password. A page the organization's branding does not name is the one of its entry
 * in the organization directory.
 */
public class AccountManagementWebViewActivity extends TitledWebViewActivity {
    private static final String EXTRA_ORG_ID = "epic.mychart.android.library.prelogin.AccountManagementWebViewActivity#orgId";
    private static final String EXTRA_TYPE = "epic.mychart.android.library.prelogin.AccountManagementWebViewActivity#type";

    public enum AcctManagementType {
        SignUp,
        ResetPasswordOnMaxPasswordAttemptsExceeded,
        PasswordRecovery,
        UsernameRecovery
    }

    /**
     * The type is stored by enum name so that setupWebView can turn it back with valueOf, and the
     * org id is what it matches directory entries against.
     */
    public static Intent makeIntent(Context context, WebServer server, AcctManagementType type) {
        Intent intent = new Intent(context, AccountManagementWebViewActivity.class);
        intent.putExtra("titled web url", url(server, type));
        intent.putExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#button", 1);
        intent.putExtra("titled web allowed hosts", new ArrayList<>(server.getAllowedHosts()));
        intent.putExtra(EXTRA_ORG_ID, server.getOrgId());
        intent.putExtra(EXTRA_TYPE, type.name());
        return intent;
    }

    /**
     * Only SignUp and UsernameRecovery have their own URL;
     * ResetPasswordOnMaxPasswordAttemptsExceeded and PasswordRecovery both take the default branch
     * and get the password recovery URL.
     */
    private static String url(WebServer server, AcctManagementType type) {
        switch (type) {
            case SignUp:
                return server.getSignupUrl();
            case UsernameRecovery:
                return server.getUsernameRecoveryUrl();
            default:
                return server.getPasswordRecoveryUrl();
        }
    }

    @Override
    protected void setupWebView() {
        // A URL from the intent needs no lookup; a null or empty one falls through to the
        // directory load.
        if (!StringHelper.isNullOrEmpty(baseUrl)) {
            super.setupWebView();
            return;
        }
        PhonebookLoader.loadPhonebook(this, new PhonebookLoader.Listener() {
            @Override
            public void onSuccess(ServiceResponse<WebServer> response) {
                // The loop has no break, so if several entries share the org id, the last one
                // wins. If none matches, baseUrl and allowedHosts stay as they were and the parent
                // setup still runs.
                for (WebServer server : response.getItems()) {
                    if (server.getOrgId().equals(getIntent().getStringExtra(EXTRA_ORG_ID))) {
                        baseUrl = CookieManager2.prepareUrl(url(server, AcctManagementType.valueOf(getIntent().getStringExtra(EXTRA_TYPE))));
                        allowedHosts = new ArrayList<>(server.getAllowedHosts());
                    }
                }
                AccountManagementWebViewActivity.super.setupWebView();
            }

            @Override
            public void onFailure(HttpResponse response) {
                // A failed load still sets up the web view, with whatever URL it already had.
                AccountManagementWebViewActivity.super.setupWebView();
            }
        });
    }
}
