/*
 * Gson model of an event's details. The serialized names map server fields onto a flat list of
 * medications, a list of linked groups (each with a grouping type and its own medications) and a
 * count of medications not shown. Fields missing from the JSON stay null or zero.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import android.content.Context;

import com.brivitra.patientengagement.education.model.EducationTitle;
import com.brivitra.patientengagement.happeningsoon.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The medications of a medication administration event: given alone or in linked groups, and
 * how many are not shown to the patient.
 */
public class EventDetails {
    /** A medication of the event. */
    public static class MedicationEntry {
        @SerializedName("Name")
        private String name;
        @SerializedName("Dose")
        private String dose;
        @SerializedName("Education")
        private EducationTitle education;

        public String getName() {
            return name;
        }

        public String getDose() {
            return dose;
        }

        public EducationTitle getEducation() {
            return education;
        }

        /**
         * Only whether an education title was sent matters; its content is not examined.
         */
        public boolean hasEducationSource() {
            return education != null;
        }
    }

    /** How the medications of a group go together. */
    public enum GroupingType {
        /**
         * The server sends the grouping as the text "1" or "2", and these names tell Gson which
         * constant each one maps to.
         */
        @SerializedName("1")
        GIVEN_TOGETHER(R.string.wp_happening_soon_group_given_together),
        @SerializedName("2")
        ONE_OF(R.string.wp_happening_soon_group_one_of);

        /**
         * A string resource id that is resolved against a Context only when asked, so the text
         * follows the current resources.
         */
        private final int name;

        GroupingType(int name) {
            this.name = name;
        }

        public String getName(Context context) {
            return context.getString(name);
        }
    }

    /** Medications given as a group. */
    public static class LinkedMedicationGroup {
        @SerializedName("GroupingType")
        private GroupingType groupingType;
        @SerializedName("Medications")
        private List<MedicationEntry> medications;

        public GroupingType getGroupingType() {
            return groupingType;
        }

        /**
         * Returns the stored list itself, typed as a Collection.
         */
        public Collection<MedicationEntry> getMedications() {
            return medications;
        }
    }

    @SerializedName("HiddenMedicationTotal")
    private int hiddenMedicationTotal;
    @SerializedName("Medications")
    private ArrayList<MedicationEntry> medications;
    @SerializedName("LinkedMedicationGroups")
    private List<LinkedMedicationGroup> linkedMedicationGroups;

    public boolean hasHiddenMedications() {
        // Zero, or any negative total, counts as nothing hidden.
        return hiddenMedicationTotal > 0;
    }

    public int getHiddenMedicationTotal() {
        return hiddenMedicationTotal;
    }

    public ArrayList<MedicationEntry> getMedications() {
        return medications;
    }

    public List<LinkedMedicationGroup> getLinkedMedicationGroups() {
        return linkedMedicationGroups;
    }
}
