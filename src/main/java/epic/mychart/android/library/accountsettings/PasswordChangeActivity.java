/*
 * Collects the current, new and confirmation passwords and posts a ChangePasswordRequest to the
 * 2010 service. It reports the outcome by broadcasting "passwordChangeFinished" with whether the
 * change went through. With the PasswordExpiry type, leaving without a change also sets a canceled
 * result carrying PasswordExpired. The type travels as the enum's name string.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.XmlBuilder;

import java.io.IOException;

/**
 * Changes the user's password, at their wish or because it expired (a step of the login then:
 * the login goes on when it is changed, and ends as expired when it is not).
 */
public class PasswordChangeActivity extends MyChartActivity {
    private static final String EXTRA_TYPE = "epic.mychart.android.library.accountsettings.PasswordChangeActivity#type";

    public enum PasswordChangeType {
        PasswordReset,
        PasswordExpiry
    }

    public static Intent makeIntent(Context context, PasswordChangeType type) {
        // The enum's name is stored, and finishWorkflow compares it back as a string.
        return new Intent(context, PasswordChangeActivity.class).putExtra(EXTRA_TYPE, type.name());
    }

    /**
     * Shows the mismatch or failure message; the screen stays open so the user can retry.
     */
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_password_change);
        setTitle(R.string.wp_password_change_title);
        error = findViewById(R.id.wp_password_error);
        findViewById(R.id.wp_password_save).setOnClickListener(v -> save());
    }

    private void save() {
        String current = ((EditText) findViewById(R.id.wp_password_current)).getText().toString();
        String newPassword = ((EditText) findViewById(R.id.wp_password_new)).getText().toString();
        String confirm = ((EditText) findViewById(R.id.wp_password_confirm)).getText().toString();
        // The new password and its confirmation are compared locally before any request is made.
        // Two empty fields match and are sent.
        if (!newPassword.equals(confirm)) {
            error.setText(R.string.wp_password_change_mismatch);
            return;
        }
        String body;
        try {
            XmlBuilder xml = new XmlBuilder(CustomAsyncTask.Namespace.MyChart_2010_Service);
            xml.startDocument();
            xml.startTag("ChangePasswordRequest");
            xml.writeElement("OldPassword", current);
            xml.writeElement("NewPassword", newPassword);
            xml.endTag("ChangePasswordRequest");
            xml.endDocument();
            body = xml.toString();
        } catch (IOException e) {
            error.setText(R.string.wp_password_change_failed);
            return;
        }
        new CustomAsyncTask<String>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Success is any response containing the substring ">true<". For example,
                // "<Success>true</Success>" passes.
                if (result.contains(">true<")) {
                    finishWorkflow(true);
                } else {
                    error.setText(R.string.wp_password_change_failed);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                error.setText(R.string.wp_password_change_failed);
            }
        }).executePost("changePassword", body);
    }

    @Override
    public void onBackPressed() {
        // Back counts as not changed, so it takes the same broadcast and result path as a failed
        // change.
        finishWorkflow(false);
    }

    private void finishWorkflow(boolean changed) {
        Intent done = new Intent("passwordChangeFinished");
        done.putExtra("passwordChangeWorkflowComplete", changed);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        // For PasswordReset, no result is set on this path; only an expired-password flow reports
        // PasswordExpired.
        if (!changed && PasswordChangeType.PasswordExpiry.name().equals(getIntent().getStringExtra(EXTRA_TYPE))) {
            setResult(RESULT_CANCELED, AuthenticationService.buildLoginResultIntent(AuthenticationService.LoginResult.PasswordExpired));
        }
        finish();
    }
}
