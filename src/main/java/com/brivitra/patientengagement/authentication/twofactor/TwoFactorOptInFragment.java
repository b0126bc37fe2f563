package com.brivitra.patientengagement.authentication.twofactor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.google.gson.JsonObject;

/**
 * Shows whether two-factor authentication is on and turns it on or off on the server; the screen
 * then closes with RESULT_OK.
 */
public class TwoFactorOptInFragment extends Fragment implements IComponentFragment {
    private static final String KEY_USER_CONTEXT = "TwoFactorOptInFragment.KEY_USER_CONTEXT";
    private static final String KEY_ENABLED = "TwoFactorOptInFragment.KEY_ENABLED";

    private IComponentHost componentHost;

    /**
     * enabled is the current state; the button asks for the opposite.
     */
    public static TwoFactorOptInFragment newInstance(UserContext userContext, boolean enabled) {
        TwoFactorOptInFragment fragment = new TwoFactorOptInFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_USER_CONTEXT, userContext);
        args.putBoolean(KEY_ENABLED, enabled);
        fragment.setArguments(args);
        return fragment;
    }

    /** Turns two-factor authentication on or off for the user; the server answers the new settings. */
    static void update(UserContext userContext, boolean enabled, OnWebServiceCompleteListener<JsonObject> completeListener,
                       OnWebServiceErrorListener errorListener) {
        WebService.forContext(userContext, "_2021", "Authentication/UpdateTwoFactorOptIn", JsonObject.class)
                .addParameter("Enabled", enabled)
                .setCompleteListener(completeListener)
                .setErrorListener(errorListener)
                .run();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that is not an IComponentHost leaves componentHost null, and the title is then
        // not set.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_two_factor_opt_in, container, false);
        boolean enabled = requireArguments().getBoolean(KEY_ENABLED);
        // Both values come from the arguments, so they survive re-creation. requireArguments
        // throws unless newInstance (or another call to setArguments) supplied them.
        UserContext userContext = requireArguments().getParcelable(KEY_USER_CONTEXT);
        ((TextView) view.findViewById(R.id.wp_two_factor_opt_in_status)).setText(enabled ? R.string.wp_two_factor_is_on : R.string.wp_two_factor_is_off);
        Button toggle = view.findViewById(R.id.wp_two_factor_opt_in_toggle);
        toggle.setText(enabled ? R.string.wp_two_factor_turn_off : R.string.wp_two_factor_turn_on);
        toggle.setOnClickListener(v -> {
            // The button is disabled while the request runs, so a second tap cannot send it again.
            // It is re-enabled only on error, because success closes the screen.
            toggle.setEnabled(false);
            // Success closes with RESULT_OK whichever way the setting was switched.
            update(userContext, !enabled, answer -> componentHost.closeComponentFragment(Activity.RESULT_OK), error -> {
                toggle.setEnabled(true);
                componentHost.handleWebServiceTaskFailed(error);
            });
        });
        if (componentHost != null) {
            componentHost.setComponentTitle(getString(R.string.wp_two_factor_title));
        }
        return view;
    }

    @Override
    public void onRetainedConfigurationChange() {
    }

    @Override
    public boolean handleBackNavigation() {
        return false;
    }
}
