/*
 * Holds one titled section of events and whether that section lies in the past.
 */
package com.brivitra.patientengagement.happeningsoon.section;

import com.brivitra.patientengagement.happeningsoon.model.EventItem;

import java.util.ArrayList;

/**
 * The events of one part of the timeline (yesterday, earlier today, ...).
 */
public class EventSection {
    private final ArrayList<EventItem> events;
    private final String title;
    private final boolean past;

    public EventSection(ArrayList<EventItem> events, String title, boolean past) {
        // The list is kept as given, not copied, and getEvents returns that same list, so a change
        // made on either side shows on both.
        this.events = events;
        this.title = title;
        this.past = past;
    }

    public ArrayList<EventItem> getEvents() {
        return events;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPast() {
        return past;
    }
}
