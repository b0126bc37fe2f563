package com.belrozo.videobox;

import android.app.Activity;
import android.os.Bundle;

/**
 * Entry for the host app and notifications. Starting it in the meeting's task brings that task,
 * with the meeting screen, to the front; it then closes itself.
 */
public class IntegrationActivity extends Activity {
    public static final String ACTION_RETURN_TO_MEETING = "com.belrozo.videobox.action.RETURN_TO_MEETING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
