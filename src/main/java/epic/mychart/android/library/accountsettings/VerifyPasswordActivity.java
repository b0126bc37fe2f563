/*
 * Asks for the password, titled with the caller's message, and checks it by authenticating with
 * the session's username. On success it finishes with RESULT_OK and a result intent holding the
 * password. On failure it stays open with an error.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.AppSession;

/**
 * Asks for the user's password and has the server verify it before a security setting changes;
 * the verified password is the result.
 */
public class VerifyPasswordActivity extends MyChartActivity {
    private static final String EXTRA_MESSAGE = "epic.mychart.android.library.accountsettings.VerifyPasswordActivity#message";

    public static Intent makeIntent(Context context, String message) {
        return new Intent(context, VerifyPasswordActivity.class).putExtra(EXTRA_MESSAGE, message);
    }

    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_verify_password);
        // The caller's message is used as the screen title.
        setTitle(getIntent().getStringExtra(EXTRA_MESSAGE));
        error = findViewById(R.id.wp_verify_password_error);
        findViewById(R.id.wp_verify_password_continue).setOnClickListener(v -> verify());
    }

    private void verify() {
        final String password = ((EditText) findViewById(R.id.wp_verify_password_entry)).getText().toString();
        // The previous error is cleared before each attempt.
        error.setText("");
        AuthenticationService.authenticate(AppSession.getUsername(), password, new AuthenticationService.AuthenticateCallback() {
            @Override
            public void onSucceeded() {
                // The result intent comes from AccountSettingsActivity.createPasswordResultIntent,
                // so that activity reads the verified password from it.
                setResult(RESULT_OK, AccountSettingsActivity.createPasswordResultIntent(password));
                finish();
            }

            @Override
            public void onFailed(AuthenticationService.LoginResult result) {
                // Every failed LoginResult shows the same message; the kind of failure is not
                // shown.
                error.setText(R.string.wp_verify_password_failed);
            }
        });
    }
}
