/*
 * Reads the patient context, encounter context, activities and header that newInstance put in the
 * arguments, and adds one row per activity under the header, which is hidden when null. A row tap
 * calls openActivity, which tries three routes in order: show the type's fragment as a dialog,
 * hand a non-dialog fragment to the parent fragment as a drill-down when the parent is an
 * IComponentHost, or else launch the type's deep link through the DeepLinkManager API. If no route
 * applies, the tap does nothing.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.ActivityType;
import com.brivitra.patientengagement.mychartnow.models.NowActivity;

import java.util.ArrayList;

/**
 * The list of an encounter's activities under a header; a tap opens the activity.
 */
public class ActivityFragment extends Fragment {
    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.fragments.ActivityFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.fragments.ActivityFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITIES = ".mychartnow.fragments.ActivityFragment.KEY_ACTIVITIES";
    private static final String KEY_HEADER = ".mychartnow.fragments.ActivityFragment.KEY_HEADER";

    /**
     * Values travel in the arguments bundle so they survive fragment recreation.
     */
    public static Fragment newInstance(PatientContext patientContext, EncounterContext context, ArrayList<NowActivity> activities, CharSequence header) {
        Fragment fragment = new ActivityFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, context);
        args.putParcelableArrayList(KEY_ACTIVITIES, activities);
        args.putCharSequence(KEY_HEADER, header);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_mychart_now_activity_fragment, container, false);
        PatientContext patientContext = requireArguments().getParcelable(KEY_PATIENT_CONTEXT);
        EncounterContext context = requireArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        ArrayList<NowActivity> activities = requireArguments().getParcelableArrayList(KEY_ACTIVITIES);

        TextView header = view.findViewById(R.id.mychart_now_activity_header);
        CharSequence headerText = requireArguments().getCharSequence(KEY_HEADER);
        header.setText(headerText);
        header.setVisibility(headerText == null ? View.GONE : View.VISIBLE);

        LinearLayout list = view.findViewById(R.id.mychart_now_activity_list);
        // The list must not be null; an empty one shows the header with no rows.
        for (NowActivity activity : activities) {
            TextView row = (TextView) inflater.inflate(R.layout.wp_mychart_now_activity_row, list, false);
            row.setText(activity.getTitle(getContext(), patientContext));
            // Passes this fragment as the source, so openActivity uses its parent fragment manager
            // and its parent as host.
            row.setOnClickListener(v -> openActivity(this, patientContext, context, activity));
            list.addView(row);
        }
        return view;
    }

    /**
     * Opens an activity: in place when its type has a fragment (a dialog, or a screen drilled down
     * to in the Now screen's host), else through its deep link.
     */
    static void openActivity(Fragment from, PatientContext patientContext, EncounterContext context, NowActivity activity) {
        ActivityType type = activity.getActivityType();
        // Only bedside encounters give a BedsideContext; any other encounter gives null to
        // getLaunchFragment.
        BedsideContext bedsideContext = context instanceof BedsideContext ? (BedsideContext) context : null;
        Fragment launchFragment = type.getLaunchFragment(patientContext, bedsideContext, activity.getTitle(from.getContext(), patientContext), null);
        // A null fragment fails this test and falls through to the later routes.
        if (launchFragment instanceof DialogFragment) {
            ((DialogFragment) launchFragment).show(from.getParentFragmentManager(), null);
            return;
        }
        // A non-dialog fragment is used only when the parent fragment can host it; otherwise it is
        // dropped and the deep link route is tried.
        if (launchFragment != null && from.getParentFragment() instanceof IComponentHost) {
            ((IComponentHost) from.getParentFragment()).launchComponentFragment(launchFragment, NavigationType.DRILLDOWN);
            return;
        }
        IDeepLinkComponentAPI deepLinks = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // With no deep link API or no path for the type, the tap has no effect.
        if (deepLinks != null && type.getDeepLinkPath() != null) {
            String url = deepLinks.constructEpicHttpDeepLinkUrl(type.getDeepLinkPath(), null);
            deepLinks.launchActivity(from.getContext(), patientContext.getPatient(), url, null);
        }
    }
}
