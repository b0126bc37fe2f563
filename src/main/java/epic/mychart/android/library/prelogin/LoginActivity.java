package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.StringHelper;

/**
 * The library's own login screen (where a sign-out or time-out returns to when the app has no
 * launcher): username and password for the app's organization, then the app's main screen.
 */
public class LoginActivity extends MyChartActivity implements AuthenticationService.LoginActivityHost {

    /** How a login was made without the password. */
    public enum SecondaryLoginMethod {
        NONE,
        PASSCODE,
        BIOMETRIC
    }

    private static final int REQUEST_LOGIN = 1;

    private WebServer server;
    private EditText username;
    private EditText password;
    private TextView error;
    private Button login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_login);
        // An organization chosen in the picker comes first, else the app's branding. That can be
        // null, which the check below allows for.
        server = MyChartManager.getOrganization() != null ? MyChartManager.getOrganization() : WebServer.createBrandedServer(this);
        username = findViewById(R.id.wp_login_username);
        password = findViewById(R.id.wp_login_password);
        error = findViewById(R.id.wp_login_error);
        login = findViewById(R.id.wp_login_button);
        if (server != null) {
            username.setHint(server.getUsernameLabel(this));
            password.setHint(server.getPasswordLabel(this));
            username.setText(server.getSavedUsername());
        }
        login.setOnClickListener(v -> login());
    }

    /**
     * The button stays disabled until onActivityResult gets a real outcome, so a second login
     * cannot start meanwhile.
     */
    private void login() {
        error.setText("");
        login.setEnabled(false);
        // Only the username is trimmed; the password is sent exactly as typed.
        String user = username.getText().toString().trim();
        String secret = password.getText().toString();
        if (MyChartManager.isBrandedApp()) {
            // A branded app signs in to its own organization, so server is not passed.
            AuthenticationService.loginForBrandedApp(this, user, secret, false, REQUEST_LOGIN);
        } else {
            AuthenticationService.loginWithCredentials(this, user, secret, server, REQUEST_LOGIN);
        }
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return this;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    /**
     * The login's outcome. The workflow screens it opened (terms, password change) also end here;
     * one that closes without a login result is not an outcome and is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result with no data comes from a workflow screen, not the login, and leaves the
        // button disabled.
        if (requestCode != REQUEST_LOGIN || (resultCode != RESULT_OK && data == null)) {
            return;
        }
        login.setEnabled(true);
        if (resultCode == RESULT_OK) {
            // Finishing keeps back from returning to the login screen after a successful sign-in.
            startActivity(MyChartManager.getMainActivityIntentInternal(this));
            finish();
        } else {
            String message = AuthenticationService.getLoginResultFromIntent(data).getErrorMessage(this);
            // An empty error message falls back to the generic login alert.
            error.setText(StringHelper.isNullOrEmpty(message) ? getString(R.string.wp_login_alertgeneral) : message);
        }
    }
}
