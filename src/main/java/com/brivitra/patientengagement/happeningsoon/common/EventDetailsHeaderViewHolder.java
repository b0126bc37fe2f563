/*
 * Fills the header row of an event's details with the event's title and its start time, formatted
 * through EventTimes the same way as in the events list.
 */
package com.brivitra.patientengagement.happeningsoon.common;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.model.EventItem;

/**
 * The event at the top of its details: what it is and when.
 */
public class EventDetailsHeaderViewHolder extends RecyclerView.ViewHolder {
    public EventDetailsHeaderViewHolder(View view) {
        super(view);
    }

    /**
     * Looks the text views up on each bind, so the holder keeps no state of its own.
     */
    public void bind(EventItem event) {
        ((TextView) itemView.findViewById(R.id.wp_happening_soon_event_title)).setText(event.getTitle());
        ((TextView) itemView.findViewById(R.id.wp_happening_soon_event_time)).setText(EventTimes.getTimeText(event));
    }
}
