/*
 * Walks the user through choosing a four-digit passcode. A text watcher fires on the fourth digit,
 * onPasscodeEntered compares the first and second entries, and a match calls register. register
 * sends the username, the password from the launch intent and the current device to
 * LocationSettingsChecker.addDevice. Only a success status in the parsed reply enables the
 * passcode through DeviceStateUtil and finishes with RESULT_OK. A mismatch or any failure starts
 * over at the first entry.
 */
package epic.mychart.android.library.passcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AddDeviceResponse;
import epic.mychart.android.library.accountsettings.LocationSettingsChecker;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * Sets up passcode login on this device for the signed-in user: a 4-digit passcode entered
 * twice, then the device is registered with the server with the user's (verified) password.
 */
public class PasscodeSettingActivity extends MyChartActivity {
    private static final String EXTRA_PASSWORD = "epic.mychart.android.library.passcode.PasscodeSettingActivity#password";

    public enum PasscodeSettingType {
        NEW,
        UPDATE
    }

    public static Intent makeIntent(Context context, PasscodeSettingType type, String oldPassword) {
        return new Intent(context, PasscodeSettingActivity.class).putExtra(EXTRA_PASSWORD, oldPassword);
    }

    /**
     * Null while waiting for the first entry; holds that entry while waiting for the confirmation.
     */
    private String firstEntry;
    private TextView prompt;
    private TextView error;
    private EditText entry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_passcode_setting);
        setTitle(R.string.wp_passcode_new_title);
        prompt = findViewById(R.id.wp_passcode_prompt);
        error = findViewById(R.id.wp_passcode_error);
        entry = findViewById(R.id.wp_passcode_entry);
        entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires only at exactly four characters. The field is cleared right after, so each
                // four-digit entry is handled once.
                if (s.length() == 4) {
                    onPasscodeEntered(s.toString());
                }
            }
        });
    }

    private void onPasscodeEntered(String passcode) {
        // Clearing the field calls afterTextChanged again with length 0, which is ignored.
        entry.setText("");
        if (firstEntry == null) {
            firstEntry = passcode;
            prompt.setText(R.string.wp_passcode_confirm);
            error.setText("");
        } else if (!firstEntry.equals(passcode)) {
            firstEntry = null;
            prompt.setText(R.string.wp_passcode_enter);
            error.setText(R.string.wp_passcode_mismatch);
        } else {
            register(passcode);
        }
    }

    private void register(final String passcode) {
        final String username = AppSession.getUsername();
        final String password = getIntent().getStringExtra(EXTRA_PASSWORD);
        // Captured before the request is sent; the callback uses these captured values instead of
        // reading them again when the reply arrives.
        final String orgId = AppSession.getWebServer().getOrgId();
        LocationSettingsChecker.addDevice(username, password, DeviceStateUtil.getCurrentDevice(), new LocationSettingsChecker.AddDeviceListener() {
            @Override
            public void onAddDeviceResponse(String xml) {
                AddDeviceResponse response = XmlParserUtil.parse(xml, "AddDeviceResponse", AddDeviceResponse.class);
                // A null response, or any status other than success, goes to failed().
                if (response != null && response.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                    DeviceStateUtil.enablePasscode(orgId, username, password, passcode);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    failed();
                }
            }

            @Override
            public void onAddDeviceError(HttpResponse response) {
                failed();
            }
        });
    }

    private void failed() {
        // Back to the first-entry step, so the user must enter the passcode twice again before
        // another attempt.
        firstEntry = null;
        prompt.setText(R.string.wp_passcode_enter);
        error.setText(R.string.wp_generic_alert_servererror);
    }
}
