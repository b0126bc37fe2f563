package com.brivitra.patientengagement.happeningsoon.model;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.section.EventSection;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Gson fills events from the "Events" JSON key. buildSectionList assumes the list is not null.
 */
public class EventSectionBuilder {
    @SerializedName("Events")
    private ArrayList<EventItem> events;

    private void sortByDate(ArrayList<EventItem> items) {
        // Each item is ordered by its parsed start date, or by its fallback date when the start
        // does not parse. buildSectionList drops items that have neither.
        Collections.sort(items, new Comparator<EventItem>() {
            @Override
            public int compare(EventItem item1, EventItem item2) {
                return getItemDate(item1).compareTo(getItemDate(item2));
            }

            @Override
            public boolean equals(Object obj) {
                // Always returning false only affects Comparator equality and has no effect on how
                // the sort orders items.
                return false;
            }
        });
    }

    /** The item's start date, or its fall-back date when the start is missing or unparseable. */
    private static Date getItemDate(EventItem item) {
        // First, check to see if the item contains the actual date
        Date itemDate = DateUtil.getDateTimeWithTimeZoneFromServerDateFormat(item.getStartDateString());
        if (itemDate == null) {
            // If not and a fall-back date was included, use that instead
            itemDate = item.getFallbackDate();
        }
        return itemDate;
    }

    public ArrayList<EventSection> buildSectionList(Context context) {
        // With no Context the section titles cannot be resolved, so the method returns an empty
        // list and skips the work.
        if (context == null) {
            return new ArrayList<>();
        }

        ArrayList<EventItem> eventsYesterday = new ArrayList<>();
        ArrayList<EventItem> eventsEarlierToday = new ArrayList<>();
        ArrayList<EventItem> eventsLaterToday = new ArrayList<>();
        ArrayList<EventItem> eventsTomorrow = new ArrayList<>();

        // now is captured once, so every item is split against the same instant.
        Date now = new Date();

        for (EventItem item : events) {
            Date itemDate = getItemDate(item);
            if (itemDate == null) {
                // If no date was found or parseable, we can't tell when it happened or will happen, so don't include it at all.
                continue;
            }

            // Now, try to find the end date so we can check if it was before or after now, if it is today.
            Date itemEndDate = DateUtil.getDateTimeWithTimeZoneFromServerDateFormat(item.getEndDateString());
            if (itemEndDate == null) {
                // If not and a fall-back end date was included, use that instead
                itemEndDate = item.getEndDate();
            }

            if (itemEndDate == null) {
                // If no end date is present, use the event's start date instead.
                itemEndDate = itemDate;
            }

            if (DateUtil.isDateYesterday(itemDate)) {
                eventsYesterday.add(item);
            } else if (DateUtil.isDateToday(itemDate)) {
                // Today's items are split by end time, not start time. An item that started
                // earlier but is still running goes into "later today".
                if (itemEndDate.before(now)) {
                    eventsEarlierToday.add(item);
                } else {
                    eventsLaterToday.add(item);
                }
            } else if (DateUtil.isDateTomorrow(itemDate)) {
                // Items dated outside yesterday, today or tomorrow are dropped without any
                // message.
                eventsTomorrow.add(item);
            }
        }

        // Build a list of the sections that ended up with items in them
        ArrayList<EventSection> eventSections = new ArrayList<>();

        if (eventsYesterday.size() > 0) {
            sortByDate(eventsYesterday);

            String section = context.getString(R.string.wp_happening_soon_section_name_yesterday);
            // The boolean is true for past sections and false for upcoming ones. Sections are
            // added in time order, and empty sections are omitted.
            EventSection sectionItem = new EventSection(eventsYesterday, section, true);
            eventSections.add(sectionItem);
        }

        if (eventsEarlierToday.size() > 0) {
            sortByDate(eventsEarlierToday);

            String section = context.getString(R.string.wp_happening_soon_section_name_earlier_today);
            EventSection sectionItem = new EventSection(eventsEarlierToday, section, true);
            eventSections.add(sectionItem);
        }

        if (eventsLaterToday.size() > 0) {
            sortByDate(eventsLaterToday);

            String section = context.getString(R.string.wp_happening_soon_section_name_later_today);
            EventSection sectionItem = new EventSection(eventsLaterToday, section, false);
            eventSections.add(sectionItem);
        }

        if (eventsTomorrow.size() > 0) {
            sortByDate(eventsTomorrow);

            String section = context.getString(R.string.wp_happening_soon_section_name_tomorrow);
            EventSection sectionItem = new EventSection(eventsTomorrow, section, false);
            eventSections.add(sectionItem);
        }

        return eventSections;
    }

}
