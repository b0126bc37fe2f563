package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * What kind of task a to-do task is: its category, the medication of a dose, the goals of a
 * flowsheet.
 */
public class TaskType {
    /**
     * The numbers match the raw Category integer in the task type JSON.
     */
    public enum Category2 {
        GENERIC(0),
        MAR(1),
        FLOWSHEET(2),
        EDUCATION(3),
        QUESTIONNAIRE(4),
        APPOINTMENT(5),
        LINK(6);

        private final long value;

        Category2(long value) {
            this.value = value;
        }

        public long getLongValue() {
            return value;
        }

        /** The category with the value; GENERIC for an unknown value. */
        public static Category2 fromCategoryValue(int value) {
            for (Category2 category : values()) {
                if (category.value == value) {
                    return category;
                }
            }
            return GENERIC;
        }
    }

    /** Where the patient is with one instance of a task. */
    public enum Status {
        /**
         * Parsed from the strings "0", "1" and "2". A value with no match leaves the field null,
         * which the item getters read as DUE.
         */
        @SerializedName("0")
        DUE,
        @SerializedName("1")
        COMPLETED,
        @SerializedName("2")
        SKIPPED
    }

    /** The medication a dose task is for. */
    public static class Medication {
        @SerializedName("Name")
        private String name;
        @SerializedName("Dose")
        private String dose;
        @SerializedName("Instructions")
        private String instructions;

        public String getName() {
            return name;
        }

        public String getDose() {
            return dose;
        }

        public String getInstructions() {
            return instructions;
        }
    }

    @SerializedName("Name")
    private String name;
    /**
     * Kept as the raw integer and mapped in getCategory. An absent key gives 0, which is GENERIC.
     */
    @SerializedName("Category")
    private int category;
    @SerializedName("IsActionable")
    private boolean actionable;
    @SerializedName("ShowsProgress")
    private boolean showsProgress;
    @SerializedName("Medication")
    private Medication medication;
    /**
     * Null when the JSON has no thresholds.
     */
    @SerializedName("Thresholds")
    private List<ThresholdItem> thresholds;

    public String getName() {
        return name;
    }

    public Category2 getCategory() {
        return Category2.fromCategoryValue(category);
    }

    public boolean isActionable() {
        return actionable;
    }

    public boolean showsProgress() {
        return showsProgress;
    }

    public Medication getMedication() {
        return medication;
    }

    public List<ThresholdItem> getThresholds() {
        return thresholds;
    }
}
