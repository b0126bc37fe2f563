package com.brivitra.patientengagement.careteam.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.careteam.provider.CareTeamProvider;
import com.brivitra.patientengagement.careteam.provider.ProviderListViewModel;
import com.brivitra.patientengagement.careteam.providerdetail.ProviderDetailView;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The pop-up of a care team provider: who they are, and buttons to message them, schedule with
 * them, or hide or show them in the care team. The list that opens it (its target fragment)
 * hears how hiding went.
 */
public class ProviderDetailFragment extends DialogFragment implements ProviderDetailView.ProviderDetailListener {
    private static final String KEY_PATIENT_CONTEXT = "ProviderDetailFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_PROVIDER = "ProviderDetailFragment.KEY_PROVIDER";
    private static final String KEY_INCLUDE_OPT_OUT = "ProviderDetailFragment.KEY_INCLUDE_OPT_OUT";

    /** The list the pop-up reports to. */
    public interface DetailFragmentListener extends ProviderListViewModel.UpdateStatusListener {
    }

    /**
     * The list that opens the pop-up must be set as its target fragment, or tapping hide sends
     * nothing.
     */
    public static Fragment newInstance(PatientContext patientContext, CareTeamProvider provider, boolean includeOptOut) {
        ProviderDetailFragment fragment = new ProviderDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_PROVIDER, provider);
        args.putBoolean(KEY_INCLUDE_OPT_OUT, includeOptOut);
        fragment.setArguments(args);
        return fragment;
    }

    private PatientContext getPatientContext() {
        return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The provider is read only from what newInstance put in the arguments.
        CareTeamProvider provider = getArguments().getParcelable(KEY_PROVIDER);
        ProviderDetailView detailView = new ProviderDetailView(requireContext(), provider, getPatientContext(), true, true,
                getArguments().getBoolean(KEY_INCLUDE_OPT_OUT));
        detailView.setListener(this);
        return new AlertDialog.Builder(requireContext()).setView(detailView.getView()).create();
    }

    /**
     * The pop-up closes even when there is no intent, so a tap never leaves it open.
     */
    private void launch(Intent intent) {
        if (intent != null) {
            startActivity(intent);
        }
        dismiss();
    }

    //region ProviderDetailListener
    @Override
    public void onMessageClick(@NonNull CareTeamProvider provider) {
        // This is null when no messages component is registered, and then nothing opens.
        INativeMessagesComponentAPI messages = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.NativeMessages, INativeMessagesComponentAPI.class);
        launch(messages == null ? null : messages.getNativeProviderMessageIntent(getPatientContext(), requireContext(), provider));
    }

    @Override
    public void onScheduleClick(@NonNull CareTeamProvider provider) {
        IAppointmentComponentAPI appointments = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        // Scheduling uses the copy from copyForDirectSchedule, not the provider shown.
        launch(appointments == null ? null : appointments.getCareTeamSchedulingIntent(requireContext(), provider.copyForDirectSchedule()));
    }

    @Override
    public void onHideClick(@NonNull CareTeamProvider provider) {
        // Only a target that implements DetailFragmentListener hears the outcome. Without one, no
        // request is sent.
        ProviderListViewModel.UpdateStatusListener listener = getTargetFragment() instanceof DetailFragmentListener
                ? (DetailFragmentListener) getTargetFragment() : null;
        if (listener != null) {
            // The view model belongs to the activity, so the request outlives this pop-up, which
            // closes right after. The request flips the provider's current hidden state.
            ViewModelProviders.of(requireActivity()).get(ProviderListViewModel.class)
                    .updateProviderStatus(getPatientContext(), provider, !provider.isHidden(), listener);
        }
        dismiss();
    }
    //endregion
}
