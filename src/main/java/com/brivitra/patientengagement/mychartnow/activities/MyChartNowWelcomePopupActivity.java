/*
 * Uses a FrameLayout built in code as its whole content and, on first creation only, adds the
 * welcome fragment built from the patient context and Now data that createIntent put in the
 * extras. The fragment reports its Done button through WelcomeListener, which sets RESULT_DONE and
 * finishes; Back sets RESULT_BACK and then takes the default path.
 */
package com.brivitra.patientengagement.mychartnow.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment;
import com.brivitra.patientengagement.mychartnow.models.NowActivityData;

/**
 * Shows the Now welcome over the screen that starts it. Its result tells how it was closed: 1 by
 * the Done button, 2 by Back; either way the welcome is not shown again for the encounter.
 */
public class MyChartNowWelcomePopupActivity extends AppCompatActivity implements MyChartNowWelcomeFragment.WelcomeListener {
    public static final int RESULT_DONE = 1;
    public static final int RESULT_BACK = 2;
    private static final String EXTRA_PATIENT_CONTEXT = ".mychartnow.activities.MyChartNowWelcomePopupActivity.EXTRA_PATIENT_CONTEXT";
    /**
     * createIntent and onCreate must use these same keys, or the fragment gets null arguments.
     */
    private static final String EXTRA_NOW_INFO = ".mychartnow.activities.MyChartNowWelcomePopupActivity.EXTRA_NOW_INFO";

    public static Intent createIntent(Context context, PatientContext patientContext, NowActivityData nowInfo) {
        Intent intent = new Intent(context, MyChartNowWelcomePopupActivity.class);
        intent.putExtra(EXTRA_PATIENT_CONTEXT, patientContext);
        intent.putExtra(EXTRA_NOW_INFO, nowInfo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The id lets the transaction target this container and lets the fragment manager put a
        // restored fragment back into it.
        container.setId(R.id.mychart_now_welcome_popup_container);
        setContentView(container);
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            PatientContext patientContext = getIntent().getParcelableExtra(EXTRA_PATIENT_CONTEXT);
            NowActivityData nowInfo = getIntent().getParcelableExtra(EXTRA_NOW_INFO);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mychart_now_welcome_popup_container, MyChartNowWelcomeFragment.newInstance(patientContext, nowInfo))
                    .commit();
        }
    }

    @Override
    public void onWelcomeDismissed() {
        // The result has to be set before finish, or the caller would not see it.
        setResult(RESULT_DONE);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Set before super, which may end the activity and deliver the result.
        setResult(RESULT_BACK);
        super.onBackPressed();
    }
}
