package com.belrozo.videobox;

import android.app.Activity;
import android.os.Bundle;

import com.belrozo.videobox.sdk.SdkUiHelper;

/**
 * Receives a join or start URL and hands it to the conference engine.
 */
public class JoinByURLActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkUiHelper.handleUrlAction(getIntent().getDataString());
        finish();
    }
}
