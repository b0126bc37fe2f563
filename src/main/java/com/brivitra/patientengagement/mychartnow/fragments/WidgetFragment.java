/*
 * Shows a card for one widget-type activity. newInstance filters out activities that are not
 * widgets and packs the patient context, encounter context and activity into the arguments.
 * onCreateView reads them back, sets the card's title and makes a tap anywhere on the card open
 * the activity through ActivityFragment.openActivity.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.NowActivity;

/**
 * A card for an activity shown as a widget above the activity list; a tap opens the activity.
 */
public class WidgetFragment extends Fragment {
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.fragments.WidgetFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.fragments.WidgetFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY = ".mychartnow.fragments.WidgetFragment.KEY_ACTIVITY";

    /** Null for an activity that is not shown as a widget. */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext context, NowActivity activity) {
        // Of the declared ActivityType values only CareTeam has widget set, so only care-team
        // activities get a card; callers must handle the null.
        if (activity == null || activity.getActivityType() == null || !activity.getActivityType().isWidget()) {
            return null;
        }
        Fragment fragment = new WidgetFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, context);
        args.putParcelable(KEY_ACTIVITY, activity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_mychart_now_widget_fragment, container, false);
        // Reading from the arguments rather than fields lets a recreated fragment rebuild the same
        // card.
        PatientContext patientContext = requireArguments().getParcelable(KEY_PATIENT_CONTEXT);
        EncounterContext context = requireArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        NowActivity activity = requireArguments().getParcelable(KEY_ACTIVITY);

        TextView title = view.findViewById(R.id.mychart_now_widget_title);
        // getTitle falls back to the activity type's default title when the organization gave
        // none.
        title.setText(activity.getTitle(getContext(), patientContext));
        // The listener sits on the root view, so the whole card is the tap target.
        view.setOnClickListener(v -> ActivityFragment.openActivity(this, patientContext, context, activity));
        return view;
    }
}
