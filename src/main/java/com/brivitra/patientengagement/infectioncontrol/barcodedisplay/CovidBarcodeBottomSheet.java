/*
 * A bottom sheet dialog that shows a patient's COVID status barcode by hosting a
 * CovidBarcodeDisplayFragment in its content container. newInstance stores the status and patient
 * context in the arguments, and onCreate reads them back. onCreateView inflates the sheet, applies
 * the organization's background colour and wires the hide button and show listener. onViewCreated
 * then adds the child fragment, and when the dialog shows, the sheet is forced fully expanded.
 */
package com.brivitra.patientengagement.infectioncontrol.barcodedisplay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CovidBarcodeBottomSheet extends BottomSheetDialogFragment {
    /**
     * patientContext and covidStatus are filled from the arguments in onCreate, and theme is taken
     * from the organization in onCreateView.
     */
    private PatientContext patientContext;
    private InfectionControlStatus covidStatus;
    private IPETheme theme;

    /**
     * Values are passed through the arguments bundle, which the framework keeps across fragment
     * recreation.
     */
    public static CovidBarcodeBottomSheet newInstance(InfectionControlStatus status, PatientContext patientContext) {
        CovidBarcodeBottomSheet fragment = new CovidBarcodeBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putSerializable("COVID_STATUS", status);
        bundle.putParcelable("PATIENT_CONTEXT", patientContext);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onDialogShow(DialogInterface dialogInterface) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        expandBottomSheet(bottomSheetDialog);
    }

    private void onHideClicked(View view) {
        dismiss();
    }

    private void expandBottomSheet(BottomSheetDialog bottomSheetDialog) {
        // design_bottom_sheet is the Material container inside BottomSheetDialog. Setting its
        // behaviour to expanded opens the sheet at full height instead of the collapsed peek
        // height.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are read only when the patient context key is present. Otherwise both fields
        // stay null and are later passed on as null.
        if (getArguments() != null && getArguments().containsKey("PATIENT_CONTEXT")) {
            patientContext = getArguments().getParcelable("PATIENT_CONTEXT");
            covidStatus = (InfectionControlStatus) getArguments().getSerializable("COVID_STATUS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because the view is inflated without a parent, the layout_ attributes on the root
        // element are not applied.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.covid_barcode_bottom_sheet_fragment, null);

        TextView btnHide = view.findViewById(R.id.wp_covid_barcode_bottom_sheet_hide_button);
        btnHide.setOnClickListener((View v) -> {
            onHideClicked(v);
        });

        if (patientContext != null && patientContext.getOrganization() != null &&
                patientContext.getOrganization().getTheme() != null) {
            theme = patientContext.getOrganization().getTheme();
        }

        // With no theme, the layout's own background stays in place.
        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // getDialog already returns the dialog at this point, so the show listener can be attached
        // here to expand the sheet once it appears.
        getDialog().setOnShowListener((DialogInterface dialog) -> {
            onDialogShow(dialog);
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager childFragmentManager = getChildFragmentManager();
        // After recreation, the child manager restores the earlier display fragment into this
        // container. This check keeps a second copy from being stacked on top of it.
        if (childFragmentManager.findFragmentById(R.id.wp_covid_barcode_bottom_sheet_content) != null) {
            return;
        }

        CovidBarcodeDisplayFragment covidBarcodeDisplayFragment = CovidBarcodeDisplayFragment.newInstance(patientContext, covidStatus);

        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.add(R.id.wp_covid_barcode_bottom_sheet_content, covidBarcodeDisplayFragment);
        transaction.commit();
    }
}
