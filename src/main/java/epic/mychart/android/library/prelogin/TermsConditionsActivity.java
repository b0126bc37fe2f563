/*
 * Loads the terms or the proxy disclaimer, shows the text and reports how the step ended. The
 * session value keep_login_termsconditions picks which text to fetch. Accepting posts the
 * acceptance, and once the server confirms it, sets that value to NONE, which makes
 * LoginSession.isTermsConditionsPending false. Every ending goes through finishWorkflow, which
 * broadcasts termsConditionsFinished.
 */
package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.utilities.AppSession;

/**
 * The terms (or proxy disclaimer) the login asks the user to accept. Accepting lets the login go
 * on; declining, or terms that cannot be loaded, end it with that result.
 */
public class TermsConditionsActivity extends MyChartActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_terms_conditions);
        setTitle(R.string.wp_termsconditions_title);
        final TextView text = findViewById(R.id.wp_terms_text);
        findViewById(R.id.wp_terms_accept).setOnClickListener(v -> accept());
        findViewById(R.id.wp_terms_decline).setOnClickListener(v -> finishWorkflow(AuthenticationService.LoginResult.TermsConditionsDeclined));
        // Any value other than PROXY, null included, fetches the ordinary terms.
        boolean proxy = AppSession.getValue("keep_login_termsconditions") == TermsConditionsEnum.PROXY;
        AuthenticationService.fetchTermsConditions(proxy, new AuthenticationService.TermsConditionsCallback() {
            @Override
            public void onTermsLoaded(TermsConditions terms) {
                text.setText(terms.getText());
            }

            @Override
            public void onFailed() {
                finishWorkflow(AuthenticationService.LoginResult.TermsConditionsLoadFailed);
            }
        });
    }

    private void accept() {
        // If the acceptance fails, the screen stays open after the toast, so the user can press
        // accept again.
        AuthenticationService.acceptTermsConditions(new AuthenticationService.TermsAcceptCallback() {
            @Override
            public void onSucceeded() {
                AppSession.put("keep_login_termsconditions", TermsConditionsEnum.NONE);
                finishWorkflow(null);
            }

            @Override
            public void onFailed() {
                Toast.makeText(TermsConditionsActivity.this, R.string.wp_generic_alert_servererror, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back counts as declining, so leaving the screen this way also ends the login.
        finishWorkflow(AuthenticationService.LoginResult.TermsConditionsDeclined);
    }

    /** Ends the terms step: a null failure lets the login go on. */
    private void finishWorkflow(AuthenticationService.LoginResult failure) {
        Intent done = new Intent("termsConditionsFinished");
        // The broadcast goes out on every path, with termsConditionsWorkflowComplete true only
        // when failure is null.
        done.putExtra("termsConditionsWorkflowComplete", failure == null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        // Only a failure sets a result and clears AppSession. On success no result is set, so the
        // activity ends with RESULT_CANCELED and no data, and a caller can tell it apart from a
        // failure by the missing data.
        if (failure != null) {
            AppSession.clear();
            setResult(RESULT_CANCELED, AuthenticationService.buildLoginResultIntent(failure));
        }
        finish();
    }
}
