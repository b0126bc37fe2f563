/*
 * The time slot of a task, holding the TimeOfDay id as the raw number read from JSON.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * The time of day a task is due at.
 */
public class TimeSlot {
    public enum TimeOfDay {
        MORNING(1),
        MIDDAY(2),
        EVENING(3),
        BEDTIME(4),
        ANYTIME(5);

        private final int id;

        TimeOfDay(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * For example, 3 means EVENING; a missing key leaves 0, which no TimeOfDay uses.
     */
    @SerializedName("TimeOfDay")
    private int timeOfDayId;

    public int getTimeOfDayId() {
        return timeOfDayId;
    }
}
