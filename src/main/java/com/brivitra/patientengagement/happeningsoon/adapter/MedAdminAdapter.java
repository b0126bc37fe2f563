/*
 * Feeds a RecyclerView with the rows of a medication administration event: a top header, an
 * optional hidden-medications notice, one row per plain medication, then each linked medication
 * group with an optional group header. buildSections turns the EventDetails into an ordered list
 * of sections, each a list of row kinds. Every position lookup (view type, medication, group,
 * divider, grouping flag) walks those sections, adding up row counts until the running total
 * passes the position. getMedicationAt rebuilds the same medication order from the details to map
 * a row back to its entry, so it and buildSections must stay in step. setDetails swaps the
 * details, rebuilds the sections and refreshes the list.
 */
package com.brivitra.patientengagement.happeningsoon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.common.EventDetailsHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.events.contract.MedInfoRowView;
import com.brivitra.patientengagement.happeningsoon.events.contract.MedicationOptions;
import com.brivitra.patientengagement.happeningsoon.model.EventDetails;
import com.brivitra.patientengagement.happeningsoon.model.EventItem;
import com.brivitra.patientengagement.happeningsoon.events.viewholder.HiddenMedicationsHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.events.viewholder.MedInfoViewHolder;
import com.brivitra.patientengagement.happeningsoon.events.viewholder.SectionHeaderViewHolder;

import java.util.ArrayList;

public class MedAdminAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The ordered sections whose concatenated rows are the adapter positions; the first section
     * always holds the header rows.
     */
    private ArrayList<Section> sections;
    private EncounterContext encounterContext;
    private EventDetails details;
    /**
     * Rows in the first section, 1 or 2 (HEADER plus the optional HIDDEN_MED_HEADER);
     * getMedicationAt starts counting positions here and needsDivider uses it to skip the header
     * area.
     */
    private int headerCount;
    private EventItem event;
    private MedicationOptions medicationOptions;
    private IComponentHost componentHost;
    private Fragment fragment;


    MedAdminAdapter(EncounterContext encounterContext,
                    EventDetails details,
                    Context context,
                    EventItem event,
                    MedicationOptions medicationOptions,
                    IComponentHost componentHost,
                    Fragment fragment) {
        this.encounterContext = encounterContext;
        this.details = details;
        this.context = context;
        this.event = event;
        this.medicationOptions = medicationOptions;
        this.componentHost = componentHost;
        this.fragment = fragment;
        // Runs last because buildSections reads details and context, so these fields must already
        // be assigned.
        buildSections();
    }

    private enum RowType {
        HEADER,
        HIDDEN_MED_HEADER,
        MED_INFO,
        ORDERING_PROVIDER,
        STATUS,
        LINKED_MEDICATIONS_HEADER
    }

    /**
     * This is an ordered run of rows. isGroup marks rows that came from a linked medication group,
     * and it drives the grouping flag and divider rules for those rows. The title is accepted but
     * not stored; a group's section keeps its group.
     */
    private class Section {
        private ArrayList<RowType> rows;
        private Boolean isGroup;
        /**
         * Set only on group sections after construction; stays null otherwise, which
         * getLinkedGroupAt returns for non-group positions.
         */
        private EventDetails.LinkedMedicationGroup group;

        Section(@SuppressWarnings("unused") String title,
                ArrayList<RowType> rows,
                Boolean isGroup) {
            super();
            this.rows = rows;
            this.isGroup = isGroup;
        }

        Boolean isGroup() {
            return isGroup;
        }

        ArrayList<RowType> getRows() {
            return rows;
        }
    }


    /*
        Function to determine if the position is part of a group (linked medications) or individual medication
     */
    private Boolean isGroupPosition(int position) {
        // Running total of rows; the first section whose cumulative size exceeds the position
        // holds it, e.g. section sizes 1, 2, 2 put position 3 in the third section because 1+2 = 3
        // is not greater than 3 but 5 is.
        int linkedCount = 0;

        for (Section s : this.sections) {
            linkedCount += s.getRows().size();
            if (linkedCount > position) {
                return s.isGroup();
            }
        }

        // Reached only for a position at or past getItemCount.
        throw new IllegalStateException("Unable to determine IsGroup for position");
    }

    /*
        Function to build sections. A section is a group of medications based on whether they are linked or hidden etc
     */
    private void buildSections() {
        // A new list every call, so rebuilding from setDetails leaves no rows from earlier
        // details.
        sections = new ArrayList<>();
        ArrayList<RowType> rows = new ArrayList<>();
        rows.add(RowType.HEADER);

        if (details != null && details.hasHiddenMedications()) {
            rows.add(RowType.HIDDEN_MED_HEADER);
        }

        headerCount = rows.size();

        // The header section is added even with null details, so the list always shows at least
        // the event header.
        sections.add(new Section(null, rows, false));

        if (details == null) {
            return;
        }

        // Build sections based on medication groups
        if (details.getMedications() != null) {
            ArrayList<RowType> normalRows = new ArrayList<>();
            for (EventDetails.MedicationEntry med : details.getMedications()) {
                addMedInfoRow(med, normalRows);
            }

            if (normalRows.size() > 0) {
                // An empty plain list adds no section, so group sections may follow the header
                // section directly.
                sections.add(new Section(null, normalRows, false));
            }
        }

        if (details.getLinkedMedicationGroups() != null) {
            for (EventDetails.LinkedMedicationGroup g : details.getLinkedMedicationGroups()) {
                if (g.getMedications() != null) {
                    ArrayList<RowType> linkedRows = new ArrayList<>();
                    for (EventDetails.MedicationEntry med : g.getMedications()) {
                        addMedInfoRow(med, linkedRows);
                    }

                    if (linkedRows.size() > 0) {
                        String title = null;
                        if (g.getGroupingType() != null) {
                            title = g.getGroupingType().getName(context);

                            // The group header goes before the group's medication rows and is
                            // added only when a grouping type exists; without one the group
                            // section starts directly with MED_INFO rows.
                            linkedRows.add(0, RowType.LINKED_MEDICATIONS_HEADER);
                        }
                        Section section = new Section(title, linkedRows, true);
                        section.group = g;
                        sections.add(section);
                    }
                }
            }
        }
    }

    /*
       Function to add the medication rows
     */
    private void addMedInfoRow(EventDetails.MedicationEntry medicationEntry, ArrayList<RowType> rows) {
        // One MED_INFO row per entry; which entry it shows is worked out later by getMedicationAt
        // from the row's order.
        rows.add(RowType.MED_INFO);
    }

    private EventDetails.LinkedMedicationGroup getLinkedGroupAt(int position) {
        // The group of the section that holds the position.
        int runningTotal = 0;
        for (Section s : sections) {
            runningTotal += s.getRows().size();
            if (runningTotal > position) {
                return s.group;
            }
        }
        return null;
    }

    /*
        Function to get medication info at a position
     */
    private EventDetails.MedicationEntry getMedicationAt(int position) {
        EventDetails.MedicationEntry medEntry = null;
        // Section 0 holds exactly headerCount rows, so starting the count here and the loop at
        // section 1 keeps totalIndex equal to the adapter position.
        int totalIndex = headerCount;
        int index = 0;
        // medEntries must list medications in the same order as the MED_INFO rows: plain
        // medications first, then each group in order. That is the order buildSections emitted
        // them. It is a new list each time, so the details' own list is left as it is.
        ArrayList<EventDetails.MedicationEntry> medEntries = new ArrayList<>();
        if (details.getMedications() != null) {
            medEntries.addAll(details.getMedications());
        }
        if (details.getLinkedMedicationGroups() != null) {
            for (EventDetails.LinkedMedicationGroup g : details.getLinkedMedicationGroups()) {
                if (g.getMedications() != null) {
                    medEntries.addAll(g.getMedications());
                }
            }
        }

        // Example: one header row, plain A and B, then a group with a header and C. Rows are 0
        // HEADER, 1 A, 2 B, 3 group header, 4 C. For position 4, A and B advance index to 2, the
        // group header keeps medEntry at B, then C sets medEntry to C when totalIndex is 4, so C
        // is returned.
        for (int x = 1; x < sections.size(); x++) {
            Section s = sections.get(x);
            for (int y = 0; y < s.getRows().size(); y++) {
                RowType viewType = s.getRows().get(y);

                if (viewType == RowType.MED_INFO) {
                    medEntry =  medEntries.get(index);

                    index++;
                }

                // For a non-medication row this returns the last medication seen before it, which
                // is why callers use it only for MED_INFO rows.
                if (position == totalIndex) {
                    return medEntry;
                }

                totalIndex++;
            }
        }

        return medEntry;
    }

    // Decides whether the row at the position is drawn with a divider
    private Boolean needsDivider(int position) {
        int runningTotal = 0;
        // No divider on the header rows or on the first row after them.
        if (position < headerCount + 1) {
            return false;
        }

        for (Section s : sections) {
            int tempTotal = runningTotal + s.getRows().size();
            if (tempTotal > position) {
                if (s.isGroup()) {
                    int index = position - runningTotal;
                    // Within a group, the first two rows (the group header and first medication,
                    // or the first two medications if there is no header) get no divider. Example:
                    // a group starting at position 3 gives positions 3 and 4 no divider and 5 a
                    // divider.
                    return index > 1;

                } else {
                    // The first row of a plain section is already cut off by the header check, so
                    // every later row of a plain section with more than one row gets a divider.
                    return s.getRows().size() > 1;
                }
            }

            runningTotal = tempTotal;
        }

        return true;
    }

    public void setDetails(EventDetails eventDetails) {
        this.details = eventDetails;
        // Sections must be rebuilt before the refresh, since getItemCount and every lookup read
        // them.
        buildSections();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;

        for (Section s : this.sections) {
            count += s.getRows().size();
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int runningTotal = 0;

        for (Section s : sections) {
            int tempTotal = runningTotal + s.getRows().size();

            if (tempTotal > position) {
                int index = position - runningTotal;
                RowType viewType = s.getRows().get(index);

                switch (viewType) {
                    case HEADER:
                        // These codes must match the ones checked in onCreateViewHolder.
                        return 0;
                    case HIDDEN_MED_HEADER:
                        return 5;
                    case MED_INFO:
                        return 1;
                    case LINKED_MEDICATIONS_HEADER:
                        return 4;
                }
            }

            runningTotal = tempTotal;
        }

        throw new IllegalStateException("Unable to determine viewtype for position");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IPEOrganization org = null;
        OrganizationContext organizationContext = ContextProvider.get().getContext();
        if (organizationContext != null) {
            org = organizationContext.getOrganization();
        }
        // Recycled views keep earlier backgrounds, so the colour is reset on every bind.
        holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.wp_White));
        IPETheme theme = null;
        // The theme stays null when no organization context or organization is available, and is
        // passed on as null.
        if (org != null) {
            theme = org.getTheme();
        }

        if (holder instanceof MedInfoViewHolder) {
            // The MED_INFO holder is used through the MedInfoRowView interface for the main bind
            // and through its own class for the education source.
            MedInfoRowView medInfoRowView = (MedInfoRowView) holder;
            EventDetails.MedicationEntry medicationEntry = getMedicationAt(position);
            // True only for rows inside a linked medication group section.
            Boolean isGroup = isGroupPosition(position);

            Boolean needsDivider = needsDivider(position);

            medInfoRowView.bind(medicationEntry, encounterContext,
                    isGroup, theme, medicationOptions, needsDivider);

            // Education source binding happens only for entries that report one.
            if (medicationEntry.hasEducationSource()) {

              ((MedInfoViewHolder)holder).bindEducationSource(medicationEntry, componentHost, encounterContext, fragment);

            }

        }

        if (holder instanceof EventDetailsHeaderViewHolder) {
            ((EventDetailsHeaderViewHolder) holder).bind(event);
        }

        if (holder instanceof SectionHeaderViewHolder) {
            ((SectionHeaderViewHolder) holder).bind(getLinkedGroupAt(position), theme);
        }

        if (holder instanceof HiddenMedicationsHeaderViewHolder) {
            ((HiddenMedicationsHeaderViewHolder) holder).bind(details.hasHiddenMedications(), details.getHiddenMedicationTotal(), theme);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating from the parent's context lets the rows pick up the parent's theme; every
        // layout is inflated without attaching, which RecyclerView requires.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == 0) {
            View newView = inflater.inflate(R.layout.event_details_header_view_holder, parent, false);
            return new EventDetailsHeaderViewHolder(newView);
        } else if (viewType == 5) {
            View hiddenMedicationsHeader = inflater.inflate(R.layout.event_details_med_admin_hidden_header, parent, false);
            return new HiddenMedicationsHeaderViewHolder(hiddenMedicationsHeader);
        } else if (viewType == 1) {
            View newView = inflater.inflate(R.layout.event_details_med_admin_info, parent, false);
            return new MedInfoViewHolder(newView);
        } else if (viewType == 4) {
            View newView = inflater.inflate(R.layout.event_details_section_header, parent, false);
            return new SectionHeaderViewHolder(newView);
        }

        // Thrown for any code getItemViewType does not produce.
        throw new IllegalArgumentException("Invalid Viewtype");
    }
}
