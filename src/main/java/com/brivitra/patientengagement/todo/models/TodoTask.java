package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the patient's to-do list: its name and priority, and what it is (an appointment,
 * a health advisory, a task, a medication dose, a flowsheet reading or the tasks to come).
 */
public class TodoTask {
    /** How urgent a task is; lower ranks come first. */
    public static class Priority {
        @SerializedName("Rank")
        private int rank;
        @SerializedName("Name")
        private String name;

        public int getRank() {
            return rank;
        }

        public String getName() {
            return name;
        }
    }

    @SerializedName("Name")
    private String name;
    /**
     * This is null when the response has no Priority.
     */
    @SerializedName("Priority")
    private Priority priority;
    @SerializedName("Appointment")
    private Appointment2 appointment;
    @SerializedName("HealthAdvisory")
    private TodoItem healthAdvisory;
    @SerializedName("Task")
    private TaskItem task;
    @SerializedName("Dose")
    private MarItem dose;
    @SerializedName("Flowsheet")
    private FlowsheetItem flowsheet;
    @SerializedName("FutureTasks")
    private FutureTasksItem futureTasks;

    public String getName() {
        return name;
    }

    public Priority getPriority() {
        return priority;
    }

    /** The item the task's row shows. */
    public Object getItem() {
        if (appointment != null) {
            return appointment;
        } else if (healthAdvisory != null) {
            return healthAdvisory;
        } else if (task != null) {
            return task;
        } else if (dose != null) {
            return dose;
        } else if (flowsheet != null) {
            return flowsheet;
        }
        // This is reached when none of the others is set, so the result is null when FutureTasks
        // is missing too.
        return futureTasks;
    }
}
