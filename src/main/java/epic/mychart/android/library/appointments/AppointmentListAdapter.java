/*
 * Flattens a list of top-level items, spacers and appointment sections, into one row list for a
 * RecyclerView, and rebuilds that list in full whenever a spacer height, a section's rows or a
 * section's header changes. setItems attaches this adapter to each spacer and section so their
 * changes call back into rebuild. rebuild turns each section into an optional header row followed
 * by its rows and then calls notifyDataSetChanged. onCreateViewHolder and onBindViewHolder use the
 * row's view type to pick a layout and fill it. Binding a loading row tells its section that the
 * row is on screen, which lets the past-visits section ask for its next page.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListItem;
import epic.mychart.android.library.appointments.ViewModels.AppointmentSectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureAppointmentItem;
import epic.mychart.android.library.appointments.ViewModels.LoadingItem;
import epic.mychart.android.library.appointments.ViewModels.MessageItem;
import epic.mychart.android.library.appointments.ViewModels.PastAppointmentItem;
import epic.mychart.android.library.appointments.ViewModels.PastSectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.ShowMoreItem;
import epic.mychart.android.library.appointments.ViewModels.WaitListOfferItem;
import epic.mychart.android.library.appointments.utilities.AppointmentFilters;
import epic.mychart.android.library.common.adapter.items.AdapterItem;
import epic.mychart.android.library.sections.header.SectionHeaderState;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rows of the appointment list: each section's header (when it has rows) and rows, and
 * spacers. The rows follow the sections' observables.
 */
public class AppointmentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are the view-type ids returned by getItemViewType and switched on when creating and
     * binding holders, so they must stay distinct. TYPE_APPOINTMENT, TYPE_OFFER and TYPE_PAST
     * share the row layout through onCreateViewHolder's default branch and differ only in how they
     * are bound.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_APPOINTMENT = 1;
    private static final int TYPE_OFFER = 2;
    private static final int TYPE_PAST = 3;
    private static final int TYPE_SHOW_MORE = 4;
    private static final int TYPE_LOADING = 5;
    private static final int TYPE_MESSAGE = 6;
    private static final int TYPE_SPACER = 7;

    /** Empty space of a given height, e.g. under a floating button. */
    public static class SpacerItem implements AdapterItem {
        /**
         * The spacer's height in pixels, as passed to RecyclerView.LayoutParams when the spacer is
         * bound.
         */
        private int height;
        /**
         * This is set by setItems. Until then, setHeight only stores the new height.
         */
        private AppointmentListAdapter adapter;

        public SpacerItem(int height) {
            this.height = height;
        }

        /**
         * An unchanged height does nothing. A new height rebuilds every row, so the spacer is
         * bound again at its new size.
         */
        public void setHeight(int height) {
            if (this.height != height) {
                this.height = height;
                if (adapter != null) {
                    adapter.rebuild();
                }
            }
        }
    }

    /** A section of the list: its header and its rows. */
    public static class SectionItem implements AdapterItem, IPEListEventListener<SectionItem, AppointmentListItem> {
        /**
         * Set this through setSection before the item reaches setItems, because rebuild reads the
         * section's rows and header.
         */
        AppointmentSectionViewModel section;
        AppointmentListAdapter adapter;

        /**
         * Subscribes this item to the section's row list and header, so any later change to either
         * one rebuilds the adapter this item is attached to.
         */
        public void setSection(AppointmentSectionViewModel section) {
            this.section = section;
            section.getItems().bind(this, this);
            section.getHeader().bind(this, (item, oldValue, newValue) -> item.changed());
        }

        /**
         * Changes that arrive before setItems attaches an adapter are dropped. setItems then
         * rebuilds from the current state anyway.
         */
        void changed() {
            if (adapter != null) {
                adapter.rebuild();
            }
        }

        /** Called when a row of this section is shown. */
        void onRowShown(AppointmentListItem row) {
        }

        /**
         * Every list event leads to a full rebuild, whatever its ranges; no range-level notify is
         * sent.
         */
        @Override
        public void onChange(SectionItem observer, List<AppointmentListItem> oldList, List<AppointmentListItem> newList) {
            changed();
        }

        @Override
        public void onInsert(SectionItem observer, List<AppointmentListItem> oldList, List<AppointmentListItem> newList, PEIndexRange insertedRange) {
            changed();
        }

        @Override
        public void onDelete(SectionItem observer, List<AppointmentListItem> oldList, List<AppointmentListItem> newList, PEIndexRange deletedRange) {
            changed();
        }

        @Override
        public void onReplace(SectionItem observer, List<AppointmentListItem> oldList, List<AppointmentListItem> newList, PEIndexRange deletedRange, PEIndexRange insertedRange) {
            changed();
        }
    }

    /** The past visits: their trailing loading row, once shown, asks for the next page. */
    public static class PastSectionItem extends SectionItem {
        /**
         * The loading row a page was last asked for. Binding that same row again, as scrolling
         * does, sends no second request.
         */
        private AppointmentListItem requestedFor;

        @Override
        void onRowShown(AppointmentListItem row) {
            // Asks for a page only when all of these hold: the row is a loading row, it differs
            // from the last one asked for, the section holds more than one row (so a lone loading
            // row sends no request), and the section is the past-visits model. Example: rows
            // [visit A, visit B, loading L] send one request when L is bound. Binding L again does
            // nothing, and only a different loading row object asks again.
            if (row instanceof LoadingItem && row != requestedFor && section.getItems().size() > 1
                    && section instanceof PastSectionViewModel) {
                requestedFor = row;
                ((PastSectionViewModel) section).refreshDelegate();
            }
        }
    }

    /**
     * One entry of the flattened list: its view type, the object bound into it, and the section it
     * came from. The section is null for spacers.
     */
    private static class Row {
        final int type;
        final Object value;
        final SectionItem owner;

        Row(int type, Object value, SectionItem owner) {
            this.type = type;
            this.value = value;
            this.owner = owner;
        }
    }

    private final Context context;
    /**
     * The top-level items in display order, as given to setItems.
     */
    private final List<AdapterItem> items = new ArrayList<>();
    /**
     * The flattened rows that rebuild derives from items. getItemCount, getItemViewType and
     * binding all index into this list.
     */
    private final List<Row> rows = new ArrayList<>();

    public AppointmentListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the given list, so later changes to the caller's list are not seen. It also attaches
     * this adapter to each section and spacer, so their own changes trigger a rebuild.
     */
    public void setItems(List<AdapterItem> newItems) {
        items.clear();
        items.addAll(newItems);
        for (AdapterItem item : items) {
            if (item instanceof SectionItem) {
                ((SectionItem) item).adapter = this;
            } else if (item instanceof SpacerItem) {
                ((SpacerItem) item).adapter = this;
            }
        }
        rebuild();
    }

    private void rebuild() {
        // The rows are rebuilt from scratch each time. A spacer item gives one row; a section item
        // gives a header row plus one row per section row.
        rows.clear();
        for (AdapterItem item : items) {
            if (item instanceof SpacerItem) {
                rows.add(new Row(TYPE_SPACER, item, null));
            } else if (item instanceof SectionItem) {
                SectionItem sectionItem = (SectionItem) item;
                List<AppointmentListItem> sectionRows = sectionItem.section.getItems().getList();
                SectionHeaderState header = sectionItem.section.getHeader().getValue();
                // A header row appears only when the section has a header state and at least one
                // row. Example: a section with a header and 3 rows adds 4 rows, while a section
                // with a header and no rows adds none.
                if (header != null && !sectionRows.isEmpty()) {
                    rows.add(new Row(TYPE_HEADER, header, sectionItem));
                }
                for (AppointmentListItem row : sectionRows) {
                    rows.add(new Row(typeOf(row), row, sectionItem));
                }
            }
        }
        // The whole list is rebuilt without tracking moves, so RecyclerView is told that
        // everything changed.
        notifyDataSetChanged();
    }

    /**
     * Offers are tested first, so an item that matches more than one of these classes gets the
     * offer type. An item that matches none of them, including a LoadingItem, gets TYPE_LOADING.
     */
    private static int typeOf(AppointmentListItem item) {
        if (item instanceof WaitListOfferItem) {
            return TYPE_OFFER;
        } else if (item instanceof FutureAppointmentItem) {
            return TYPE_APPOINTMENT;
        } else if (item instanceof PastAppointmentItem) {
            return TYPE_PAST;
        } else if (item instanceof ShowMoreItem) {
            return TYPE_SHOW_MORE;
        } else if (item instanceof MessageItem) {
            return TYPE_MESSAGE;
        }
        return TYPE_LOADING;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // Headers, show-more, loading and message rows each have their own layout. The three visit
        // types share the row layout through the default branch.
        switch (viewType) {
            case TYPE_HEADER:
                view = inflater.inflate(R.layout.wp_apt_list_header, parent, false);
                break;
            case TYPE_SHOW_MORE:
                view = inflater.inflate(R.layout.wp_apt_list_show_more, parent, false);
                break;
            case TYPE_LOADING:
                view = inflater.inflate(R.layout.wp_apt_list_loading, parent, false);
                break;
            case TYPE_MESSAGE:
                view = inflater.inflate(R.layout.wp_apt_list_message, parent, false);
                break;
            case TYPE_SPACER:
                // A bare view whose height is set from the spacer item on each bind.
                view = new View(parent.getContext());
                break;
            default:
                view = inflater.inflate(R.layout.wp_apt_list_row, parent, false);
                break;
        }
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used. Binding
        // looks up child views on itemView each time.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        View view = holder.itemView;
        // Holders are recycled, so each case sets every view state it relies on rather than
        // assuming a fresh layout.
        switch (row.type) {
            case TYPE_SPACER:
                // The layout params are replaced on each bind because the spacer's height can
                // change between binds.
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((SpacerItem) row.value).height));
                return;
            case TYPE_HEADER:
                ((TextView) view.findViewById(R.id.wp_apt_list_header_title)).setText(((SectionHeaderState) row.value).getTitle().resolveText(context));
                return;
            case TYPE_MESSAGE:
                ((TextView) view.findViewById(R.id.wp_apt_list_message_text)).setText(((MessageItem) row.value).getMessage().resolveText(context));
                return;
            case TYPE_SHOW_MORE:
                // The listener is set on each bind so that a recycled button acts on the item now
                // shown.
                view.findViewById(R.id.wp_apt_list_show_more_button).setOnClickListener(v -> ((ShowMoreItem) row.value).onTapped());
                return;
            case TYPE_LOADING:
                // Binding a loading row is how its section learns the row is on screen. The owner
                // is not null here, because only section rows get TYPE_LOADING.
                row.owner.onRowShown((AppointmentListItem) row.value);
                return;
            case TYPE_OFFER:
                bindOffer(view, (WaitListOfferItem) row.value);
                return;
            case TYPE_PAST:
                bindPast(view, (PastAppointmentItem) row.value);
                return;
            // Reached by TYPE_APPOINTMENT, the future-visit rows.
            default:
                bindFuture(view, (FutureAppointmentItem) row.value);
        }
    }

    /**
     * A future visit shows its own time, a check-in button when eCheck-in is available, and a
     * cancel button when the cancellation type is anything other than NONE.
     */
    private void bindFuture(View view, FutureAppointmentItem item) {
        Appointment appointment = item.getAppointment();
        bindAppointment(view, appointment, appointment.getDateTimeWithTime());
        view.setOnClickListener(v -> item.onTapped());
        TextView organization = view.findViewById(R.id.wp_apt_row_organization);
        // The organization text has its own tap target, separate from the tap on the whole row.
        organization.setOnClickListener(v -> item.onOrganizationTapped());
        showButton(view.findViewById(R.id.wp_apt_row_primary_button), AppointmentFilters.isECheckInAvailable(appointment),
                R.string.wp_appointments_list_check_in_button, v -> item.onCheckInTapped());
        showButton(view.findViewById(R.id.wp_apt_row_secondary_button), AppointmentService.getCancellationType(appointment)
                != AppointmentService.AppointmentCancellationType.NONE, R.string.wp_appointment_cancel, v -> item.onCancelTapped());
    }

    /**
     * An offer row shows the offered time when the entry has one, and otherwise the visit's own
     * time. Both the accept and decline buttons are always shown.
     */
    private void bindOffer(View view, WaitListOfferItem item) {
        Appointment appointment = item.getAppointment();
        Date offered = item.getWaitListEntry().getOfferDateTime();
        bindAppointment(view, appointment, offered != null ? offered : appointment.getDateTimeWithTime());
        view.setOnClickListener(v -> item.onTapped());
        showButton(view.findViewById(R.id.wp_apt_row_primary_button), true, R.string.wp_appointments_list_accept_offer_button, v -> item.onAccept());
        showButton(view.findViewById(R.id.wp_apt_row_secondary_button), true, R.string.wp_appointments_list_decline_offer_button, v -> item.onDecline());
    }

    /**
     * A past visit shows check-in when the visit is eligible for arrival, and a visit-summary
     * button when hasMoAvs is true.
     */
    private void bindPast(View view, PastAppointmentItem item) {
        Appointment appointment = item.getAppointment();
        bindAppointment(view, appointment, appointment.getDateTimeWithTime());
        view.setOnClickListener(v -> item.onTapped());
        showButton(view.findViewById(R.id.wp_apt_row_primary_button), AppointmentFilters.isEligibleForArrival(appointment),
                R.string.wp_appointments_list_check_in_button, v -> item.onCheckInTapped());
        showButton(view.findViewById(R.id.wp_apt_row_secondary_button), appointment.hasMoAvs(),
                R.string.wp_appointments_list_visit_summary_button, v -> item.onDetailsTapped());
    }

    /**
     * Fills the title, time, department and organization, which all three visit row types share.
     */
    private void bindAppointment(View view, Appointment appointment, Date date) {
        ((TextView) view.findViewById(R.id.wp_apt_row_title)).setText(appointment.getVisitTypeText(context));
        // The appointment's date text is the fallback when no date is given.
        String when = appointment.getDateText();
        if (date != null) {
            // A new formatter is made per call because its zone is set to each visit's own zone.
            // The shown time is therefore the visit's local time, not the device's, in the device
            // locale's medium date and short time styles.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            format.setTimeZone(appointment.getTimeZone());
            when = format.format(date);
        }
        ((TextView) view.findViewById(R.id.wp_apt_row_date)).setText(when);
        setOptionalText(view.findViewById(R.id.wp_apt_row_detail), appointment.getDepartmentName());
        // This is null when organization info is unavailable, which hides the field.
        setOptionalText(view.findViewById(R.id.wp_apt_row_organization), appointment.isOrgInfoAvailable() ? appointment.getOrgInfo().getName() : null);
    }

    private static void setOptionalText(TextView view, String text) {
        view.setText(text);
        // Null, empty and whitespace-only text all hide the view. For example, a text of two
        // spaces gives GONE.
        view.setVisibility(text == null || text.trim().isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static void showButton(Button button, boolean visible, int label, View.OnClickListener listener) {
        // A hidden button keeps its old text and listener but takes no space in the layout. A
        // visible button always gets the current label and listener.
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            button.setText(label);
            button.setOnClickListener(listener);
        }
    }
}
