/*
 * Shows one event's medications. The event is packed into the fragment arguments, and a list with
 * its adapter is built. The event's details are then requested from the server and handed to the
 * adapter when they arrive. Failures go to the hosting component when there is one, and the host's
 * title becomes the event's title.
 */
package com.brivitra.patientengagement.happeningsoon.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.events.contract.MedicationOptions;
import com.brivitra.patientengagement.happeningsoon.model.EventDetails;
import com.brivitra.patientengagement.happeningsoon.model.EventItem;

/**
 * A medication administration event of a hospital stay, with its medications, loaded from the
 * portal.
 */
public class EventDetailsFragment extends Fragment {
    private static final String KEY_ENCOUNTER_CONTEXT = "EventDetailsFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_EVENT = "EventDetailsFragment.KEY_EVENT";

    public static EventDetailsFragment newInstance(EncounterContext encounterContext, EventItem event) {
        EventDetailsFragment fragment = new EventDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        // The event travels as JSON text and is parsed back with the same Gson instance in
        // onCreateView, so it is rebuilt whenever the view is.
        args.putString(KEY_EVENT, GsonUtil.getGson().toJson(event));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.wp_happening_soon_list, container, false);
        EncounterContext encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        EventItem event = GsonUtil.getGson().fromJson(getArguments().getString(KEY_EVENT), EventItem.class);
        // The host is optional: if the context is not a component host, request errors are dropped
        // and the title is left as it is.
        IComponentHost host = getContext() instanceof IComponentHost ? (IComponentHost) getContext() : null;
        // The adapter starts without details; they reach it only through setDetails once the
        // request below completes.
        MedAdminAdapter adapter = new MedAdminAdapter(encounterContext, null, requireContext(), event, new MedicationOptions(), host, this);
        list.setAdapter(adapter);
        // The request is sent on every view creation, keyed by the event's id.
        WebService.forContext(encounterContext, "_2019", "{PatientIndex}/HappeningSoon/GetEventDetails", EventDetails.class)
                .addParameter("EventID", event.getId())
                .setCompleteListener(adapter::setDetails)
                .setErrorListener(failure -> {
                    if (host != null) {
                        host.handleWebServiceTaskFailed(failure);
                    }
                })
                .run();
        if (host != null) {
            host.setComponentTitle(event.getTitle());
        }
        return list;
    }
}
