/*
 * Fills the top of the Now screen from data handed in through setup, which can arrive before or
 * after the view exists. The patient context lives in the fragment's arguments, set by
 * newInstance. The encounter data and button list live only in fields, so after the system
 * recreates the fragment nothing is bound until setup is called again. Whichever of setup or
 * onViewCreated runs second calls bind. bind fills the icon, greeting, welcome line and one button
 * per activity, and each button opens its activity through ActivityFragment.openActivity.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.NowActivity;
import com.brivitra.patientengagement.mychartnow.models.NowActivityData;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;

import java.util.ArrayList;

/**
 * The top of the Now screen: the context's icon, a greeting, where the patient is, and a button for
 * each header activity (such as the onboarding video).
 */
public class HeaderFragment extends Fragment {
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.fragments.HeaderFragment.KEY_PATIENT_CONTEXT";

    private NowActivityData nowInfo;
    private ArrayList<NowActivity> buttons;

    public static Fragment newInstance(PatientContext patientContext) {
        Fragment fragment = new HeaderFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /** Shows the encounter; before the view exists it is shown once the view is made. */
    public void setup(NowActivityData nowInfo, ArrayList<NowActivity> buttons) {
        this.nowInfo = nowInfo;
        this.buttons = buttons;
        // getView() is null before onCreateView has returned; the data then waits in the fields
        // for onViewCreated to bind it.
        if (getView() != null) {
            bind(getView());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_mychart_now_header_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Still null when setup has not run yet, in which case setup does the binding later.
        if (nowInfo != null) {
            bind(view);
        }
    }

    private void bind(View view) {
        PatientContext patientContext = requireArguments().getParcelable(KEY_PATIENT_CONTEXT);
        NowEncounter encounter = nowInfo.getEncounter();
        // With no encounter or no patient context, bind returns before touching any view, so the
        // layout keeps its defaults.
        if (encounter == null || patientContext == null) {
            return;
        }
        ImageView icon = view.findViewById(R.id.mychart_now_header_icon);
        // An icon of 0 means the context type has no drawable (NowContextType.None carries 0), so
        // the layout's own image is kept.
        if (encounter.getContextType() != null && encounter.getContextType().getIcon() != 0) {
            icon.setImageResource(encounter.getContextType().getIcon());
        }
        ((TextView) view.findViewById(R.id.mychart_now_header_greeting)).setText(encounter.getGreeting(getContext(), patientContext));
        ((TextView) view.findViewById(R.id.mychart_now_header_welcome)).setText(encounter.getWelcomeMessage(getContext(), patientContext));

        // Built once per bind and captured by every button's click listener below.
        EncounterContext context = ContextProvider.get().getContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), encounter);
        LinearLayout buttonHolder = view.findViewById(R.id.mychart_now_header_buttons);
        // bind can run more than once, for example on each setup call while a view exists, so old
        // buttons are cleared first to avoid duplicates.
        buttonHolder.removeAllViews();
        for (NowActivity activity : buttons) {
            ActionButton button = new ActionButton(getContext());
            button.setStyle(ActionButton.ButtonStyle.NEUTRAL_PRIMARY);
            button.setText(activity.getTitle(getContext(), patientContext));
            // The lambda captures this fragment, the patient context and the encounter context
            // from this bind.
            button.setOnClickListener(v -> ActivityFragment.openActivity(this, patientContext, context, activity));
            buttonHolder.addView(button);
        }
    }
}
