/*
 * Shows one infection-control status record inside a bottom sheet dialog. newInstance packs the
 * status, patient context and pre-login flag into the fragment arguments, and onCreate copies them
 * back into fields. onCreateDialog then inflates the sheet layout, binds a CovidStatusView into
 * its details container, wires the hide button to dismiss, and tints the background when the
 * organization has a theme. A show listener forces the sheet fully open once the dialog is
 * displayed.
 */
package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.views.CovidStatusView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CovidStatusBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Filled from the arguments in onCreate; stays null when the arguments lack the
     * patient-context key.
     */
    private PatientContext patientContext;
    /**
     * Set only in onCreateDialog, and only when the patient context's whole organization-theme
     * chain is non-null.
     */
    private IPETheme theme;
    private InfectionControlStatus covidStatus;
    private boolean isPreLogin;

    /**
     * create a new instance of the fragment from static context
     * @param covidIz - the Covid Data Model
     * @param patientContext - the PatientContext for any relevant actions on the status
     * @return an instance of CovidStatusBottomSheetFragment
     */
    public static CovidStatusBottomSheetFragment newInstance(InfectionControlStatus covidIz, PatientContext patientContext, boolean isPreLogin) {
        // Values travel through the arguments Bundle so the framework can restore them when it
        // re-creates the fragment; the keys must match the ones read in onCreate.
        CovidStatusBottomSheetFragment fragment = new CovidStatusBottomSheetFragment();

        Bundle args = new Bundle();
        args.putSerializable("COVID_STATUS", covidIz);
        args.putParcelable("PATIENT_CONTEXT", patientContext);
        args.putBoolean("IS_PRELOGIN", isPreLogin);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called from the show listener set in onCreateDialog, where the dialog is always a
     * BottomSheetDialog, so the cast holds.
     */
    private void onDialogShown(DialogInterface dialog) {
        // this causes the bottom sheet dialog to always expanded on initial display
        expandSheet((BottomSheetDialog)dialog);
    }

    private void expandSheet(@NonNull BottomSheetDialog dialog) {
        // design_bottom_sheet is the Material library's container that hosts the sheet content; it
        // only exists once the dialog has been shown.
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Skipping the collapsed state means a downward drag hides the sheet instead of stopping
        // at its peek height.
        behavior.setSkipCollapsed(true);
    }

    /**
     * The tapped view is ignored; only the dialog is needed to close the sheet.
     */
    private static void onHideTapped(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three fields are read only when the patient-context key exists; otherwise they keep
        // their defaults and the view is bound with null status and context.
        if(getArguments() != null && getArguments().containsKey("PATIENT_CONTEXT")) {
            patientContext = getArguments().getParcelable("PATIENT_CONTEXT");
            covidStatus = (InfectionControlStatus)getArguments().getSerializable("COVID_STATUS");
            isPreLogin = getArguments().getBoolean("IS_PRELOGIN");
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());

        // Inflated with no parent because the view is handed to the dialog with setContentView
        // below; the lint warning about a null root is suppressed for that reason.
        @SuppressLint("InflateParams")
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.covid_status_bottom_sheet_fragment, null);
        final ViewGroup layout = view.findViewById(R.id.wp_covid_status_bottom_sheet_details);
        final TextView hideText = view.findViewById(R.id.wp_covid_status_bottom_sheet_hide_button);

        hideText.setOnClickListener(view1 -> onHideTapped(dialog,view1));
        CovidStatusView covidStatusView = new CovidStatusView(getContext());
        if((patientContext != null) && (patientContext.getOrganization() != null) && (patientContext.getOrganization().getTheme() != null)) {
            theme = patientContext.getOrganization().getTheme();
        }
        // Binds with the fields from onCreate; theme may still be null here, which the view
        // receives as is.
        covidStatusView.bind(covidStatus, patientContext, theme, isPreLogin, null, false, null);
        layout.addView(covidStatusView);

        dialog.setContentView(view);

        if(theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Expansion has to wait for the show event, because the sheet container looked up in
        // expandSheet is not available before the dialog is displayed.
        dialog.setOnShowListener(dialogInterface -> onDialogShown(dialogInterface));

        return dialog;
    }
}
