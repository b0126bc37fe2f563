/*
 * Lists an encounter's events grouped in sections. The view is a list whose adapter reads a flat
 * rows list; the events are fetched from the server, and on success the sections are flattened
 * into that list. Tapping an event opens EventDetailsFragment for it as a drill-down through the
 * host. The host's title is set from the title argument each time the fragment resumes.
 */
package com.brivitra.patientengagement.happeningsoon.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.adapter.EventDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.common.EventTimes;
import com.brivitra.patientengagement.happeningsoon.model.EventItem;
import com.brivitra.patientengagement.happeningsoon.model.EventSectionBuilder;
import com.brivitra.patientengagement.happeningsoon.section.EventSection;

import java.util.ArrayList;
import java.util.List;

/**
 * What happens around now in a hospital stay: yesterday's, today's and tomorrow's events; tapping
 * one opens its details.
 */
public class HappeningSoonFragment extends Fragment {
    private static final String KEY_ENCOUNTER_CONTEXT = "HappeningSoonFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_TITLE = "HappeningSoonFragment.KEY_TITLE";

    /**
     * Flat display order: each section adds its title String followed by its EventItems. Example:
     * section A with two events and section B with one give [A, e1, e2, B, e3], five rows.
     */
    private final List<Object> rows = new ArrayList<>();

    public static HappeningSoonFragment newInstance(EncounterContext encounterContext, String title) {
        HappeningSoonFragment fragment = new HappeningSoonFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read anew on each use, so a fragment without a host context, or a detached one, gets null
     * and every host call is skipped.
     */
    private IComponentHost getComponentHost() {
        return getContext() instanceof IComponentHost ? (IComponentHost) getContext() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.wp_happening_soon_list, container, false);
        EncounterContext encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // Type 0 marks a section title (any String row) and type 1 an event;
                // onCreateViewHolder picks the layout from it.
                return rows.get(position) instanceof String ? 0 : 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                int layout = viewType == 0 ? R.layout.event_details_section_header : R.layout.wp_happening_soon_event;
                // A bare holder is enough, because onBindViewHolder looks its views up by id each
                // time.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Object row = rows.get(position);
                if (row instanceof String) {
                    ((TextView) holder.itemView).setText((String) row);
                    return;
                }
                EventItem event = (EventItem) row;
                ((TextView) holder.itemView.findViewById(R.id.wp_happening_soon_event_title)).setText(event.getTitle());
                ((TextView) holder.itemView.findViewById(R.id.wp_happening_soon_event_time)).setText(EventTimes.getTimeText(event));
                // The listener is reset on every bind, so a recycled row opens the event it shows
                // now, not the one it showed before.
                holder.itemView.setOnClickListener(v -> {
                    if (getComponentHost() != null) {
                        getComponentHost().launchComponentFragment(EventDetailsFragment.newInstance(encounterContext, event), NavigationType.DRILLDOWN);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };
        list.setAdapter(adapter);
        WebService.forContext(encounterContext, "_2019", "{PatientIndex}/HappeningSoon/GetEvents", EventSectionBuilder.class)
                .addParameter("CSN", encounterContext.getEncounter() == null ? null : encounterContext.getEncounter().getIdentifier())
                .setCompleteListener(builder -> {
                    // Clearing first makes a repeated load replace the rows instead of adding to
                    // them.
                    rows.clear();
                    for (EventSection section : builder.buildSectionList(getContext())) {
                        rows.add(section.getTitle());
                        rows.addAll(section.getEvents());
                    }
                    // A full refresh is used because the rows may change in both number and kind.
                    adapter.notifyDataSetChanged();
                })
                .setErrorListener(failure -> {
                    if (getComponentHost() != null) {
                        getComponentHost().handleWebServiceTaskFailed(failure);
                    }
                })
                .run();
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the title on resume as well as at creation restores it when this screen comes
        // back to the front after a details screen has set the event's title.
        if (getComponentHost() != null) {
            getComponentHost().setComponentTitle(getArguments().getString(KEY_TITLE));
        }
    }
}
