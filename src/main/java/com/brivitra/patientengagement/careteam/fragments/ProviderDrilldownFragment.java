package com.brivitra.patientengagement.careteam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.EncounterProviderWrapper;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;

/**
 * A member of a hospital stay's treatment team, opened from the list: their photo, name and role.
 */
public class ProviderDrilldownFragment extends Fragment {
    /**
     * Keys carry the class name as a prefix so they cannot clash with other entries in the
     * arguments bundle.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "ProviderDrilldownFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PROVIDER = "ProviderDrilldownFragment.KEY_PROVIDER";
    private static final String KEY_NAME = "ProviderDrilldownFragment.KEY_NAME";
    private static final String KEY_ROLE = "ProviderDrilldownFragment.KEY_ROLE";
    private static final String KEY_OPTION = "ProviderDrilldownFragment.KEY_OPTION";

    /**
     * Like forProvider, and also fills in the member's role. No Context is passed, so the role
     * text must not depend on one.
     */
    public static Fragment forEncounterProvider(EncounterContext encounterContext, EncounterProviderWrapper provider, String drilldownOption) {
        Fragment fragment = forProvider(encounterContext, provider.getItem().getProviderID(), provider.getItem().getName(), drilldownOption);
        // forProvider has already set the arguments, so getArguments is not null here.
        fragment.getArguments().putString(KEY_ROLE, provider.getItem().getRoleDisplayName(null));
        return fragment;
    }

    /**
     * Without a role the role line stays empty. Every value lives in the arguments, so it survives
     * the fragment being recreated.
     */
    public static Fragment forProvider(EncounterContext encounterContext, String providerId, String name, String drilldownOption) {
        ProviderDrilldownFragment fragment = new ProviderDrilldownFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_PROVIDER, providerId);
        args.putString(KEY_NAME, name);
        args.putString(KEY_OPTION, drilldownOption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_careteam_provider_drilldown_fragment, container, false);
        String name = getArguments().getString(KEY_NAME);
        ((TextView) view.findViewById(R.id.wp_careteam_drilldown_name)).setText(name);
        ((TextView) view.findViewById(R.id.wp_careteam_drilldown_role)).setText(getArguments().getString(KEY_ROLE));
        ((ProviderImageView) view.findViewById(R.id.wp_careteam_drilldown_photo)).setProviderImage(null, name,
                (EncounterContext) getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title comes back after returning from a screen opened on top.
        // A host that is not an IComponentHost keeps its own title.
        if (getContext() instanceof IComponentHost) {
            ((IComponentHost) getContext()).setComponentTitle(getArguments().getString(KEY_NAME));
        }
    }
}
