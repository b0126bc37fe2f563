package com.brivitra.patientengagement.todo.models;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TodoItem implements Comparable<TodoItem>, ToDoEntry {

    /**
     * The specific statuses that a Preventive Health item can have.
     */
    public enum ItemStatus {
        /**
         * Status unknown or has not been set
         */
        UNKNOWN,
        /**
         * The preventive health item is overdue
         */
        OVERDUE,
        /**
         * The preventive health item is due
         */
        DUE,
        /**
         * The preventive health item will be due soon
         */
        DUE_SOON,
        /**
         * The preventive health item is postponed
         */
        POSTPONED,
        /**
         * The preventive health item is not due yet
         */
        NOT_DUE,
        /**
         * The preventive health item has been addressed
         */
        ADDRESSED,
        /**
         * The item is completed.
         */
        COMPLETED,
        /**
         * The preventive health item has aged out
         */
        AGED_OUT,
        /**
         * The preventive health item has been excluded
         */
        EXCLUDED,
        /**
         * The preventive health item is pending
         */
        PENDING
    }

    @SerializedName("DueDate")
    private Date dueDate;

    @SerializedName("PostponedDate")
    private Date postponedDate;

    @SerializedName("LastDoneDate")
    private Date lastDoneDate;

    @SerializedName("Name")
    private String name;

    @SerializedName("UpdateInformation")
    private UpdateInformation updateInformation;

    @SerializedName("Status")
    private String statusCode;

    private ItemStatus statusEnum;

    @SerializedName("StatusText")
    private String statusText;

    @SerializedName("TopicId")
    private String topicId;

    @SerializedName("PriorityKey")
    private int priorityKey;

    @SerializedName("DueDateOverride")
    private String dueDateOverride;

    @SerializedName("HasScheduledOrder")
    private Boolean hasScheduledOrder;

    @SerializedName("SchedReasonForVisitId")
    private String schedReasonForVisitId;

    @SerializedName("SchedAppointmentDate")
    private Date schedAppointmentDate;

    @SerializedName("CompletionInfo")
    private CompletionInfo completionInfo;

    @SerializedName("CanPatientComplete")
    private boolean canPatientComplete;

    public CompletionInfo getCompletionInfo() {
        return completionInfo;
    }

    /** Whether the patient may mark this topic complete themselves. */
    public boolean canPatientComplete() {
        return canPatientComplete;
    }

    @Override
    public int compareTo(TodoItem todoItem) {
        // Lower priority keys sort first; subtraction can overflow if keys lie far apart at the
        // extremes of int.
        return this.priorityKey - todoItem.priorityKey;
    }

    /**
     * Gets the due date.
     * @return The due date for the item.
     */
    public Date getDueDate() {
        return this.dueDate;
    }

    /**
     * Checks if this item can be scheduled.
     *
     * @return A boolean of whether the item can be scheduled or not.
     */
    public boolean canSchedule(final PatientContext patientContext) {

        // A topic that already has a scheduled appointment or is pending an update is never
        // offered for scheduling.
        if (hasScheduledAppointment()) {
            return false;
        }

        if (getStatus() == ItemStatus.PENDING) {
            return false;
        }

        // Both the organization feature and the patient-level scheduling check must allow it.
        boolean isHealthMaintenanceSchedulingEnabled = (patientContext.getOrganization()).isFeatureAvailable(SupportedFeature.HM_SCHEDULING);

        return isHealthMaintenanceSchedulingEnabled && ToDoUtils.isSchedulingAllowed(patientContext);
    }

    @Override
    public boolean matches(ToDoEntry entry) {
        return false;
    }

    /**
     * Gets the due date override string.
     * @return The due date override string.
     */
    public String getDueDateOverride() {
        return this.dueDateOverride;
    }

    /**
     * Checks if this item can be scheduled based on the reason for visit data present.
     *
     * @return A boolean of whether the item can be scheduled or not.
     */
    public boolean canScheduleWithReason(final PatientContext patientContext) {

        if (hasScheduledAppointment()) {
            return false;
        }

        if (getStatus() == ItemStatus.PENDING) {
            return false;
        }

        boolean isHealthMaintenanceSchedulingEnabled = (patientContext.getOrganization()).isFeatureAvailable(SupportedFeature.HM_SCHEDULING);
        if (!isHealthMaintenanceSchedulingEnabled) {
            return false;
        }

        boolean allowScheduling = ToDoUtils.isReasonForVisitSchedulingAllowed(patientContext);
        if (!allowScheduling) {
            return false;
        }

        // Scheduling by reason needs a non-blank reason for visit ID in addition to the feature
        // and permission checks.
        return !getReasonForVisitId().isEmpty();
    }

    /**
     * Gets the effective due date. If postponed, will return that date.
     * @return The effective due date.
     */
    public Date getEffectiveDueDate() {
        // A postponement date replaces the due date whenever one is set.
        return postponedDate != null ? postponedDate : dueDate;
    }

    /**
     * Gets the last done date.
     * @return The last done date.
     */
    public Date getLastDoneDate() {
        return this.lastDoneDate;
    }

    /**
     * Gets the item name.
     * @return The item name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the postponed date of the item.
     * @return The postponed date.
     */
    public Date getPostponedDate() {
        return this.postponedDate;
    }

    /**
     * Gets the reason for visit.
     * @return The reason for visit. Will return a non-null string.
     */
    public String getReasonForVisitId() {
        // Blank or whitespace IDs are returned as an empty string, so callers can test isEmpty
        // without a null check.
        return StringUtils.isNullOrWhiteSpace(this.schedReasonForVisitId) ? "" : this.schedReasonForVisitId;
    }

    /**
     * Gets the scheduled appointment date of the item.
     *
     * @return The scheduled appointment date.
     */
    public Date getSchedAppointmentDate() {
        return this.schedAppointmentDate;
    }

    /**
     * Gets the status of this item.
     * @return The status code.
     */
    public ItemStatus getStatus() {
        // A pending update overrides the server status and sticks in the cached value even if the
        // update later clears.
        if (updateInformation != null && updateInformation.isPending()) {
            statusEnum = ItemStatus.PENDING;
        }

        // The server code is mapped only once and cached; a null status code throws here, while an
        // unrecognized one maps to UNKNOWN.
        if (statusEnum == null) {
            // Map the server's status code to an item status
            switch (statusCode) {
                case "100_OVERDUE":
                    statusEnum = ItemStatus.OVERDUE;
                    break;
                case "200_DUE":
                    statusEnum = ItemStatus.DUE;
                    break;
                case "300_DUESOON":
                    statusEnum = ItemStatus.DUE_SOON;
                    break;
                case "400_POSTPONED":
                    statusEnum = ItemStatus.POSTPONED;
                    break;
                case "500_NOTDUE":
                    statusEnum = ItemStatus.NOT_DUE;
                    break;
                case "600_ADDRESSED":
                    statusEnum = ItemStatus.ADDRESSED;
                    break;
                case "700_SATISFIED":
                    statusEnum = ItemStatus.COMPLETED;
                    break;
                case "800_AGED_OUT":
                    statusEnum = ItemStatus.AGED_OUT;
                    break;
                case "900_EXCLUDED":
                    statusEnum = ItemStatus.EXCLUDED;
                    break;
                default:
                    statusEnum = ItemStatus.UNKNOWN;
                    break;
            }
        }

        return statusEnum;
    }

    /**
     * Gets the extended status text, which may be more specific than the enum returned by {@link TodoItem#getStatus()}.
     *
     * @return The status text for this item.
     */
    public String getStatusText() {
        return this.statusText;
    }

    /**
     * Gets the ID of the topic associated with this item.
     * @return The topic ID.
     */
    public String getTopicId() {
        return this.topicId;
    }

    /**
     * Gets the update information of the item.
     * @return The update information.
     */
    public UpdateInformation getUpdateInformation() {
        return updateInformation;
    }

    /**
     * Returns true if this topic is linked to an existing order for an appointment.
     *
     * @return If this topic has a linked order for an appointment.
     */
    public boolean hasScheduledOrder() {
        // The flag may be absent from the JSON, so null is treated as false.
        return hasScheduledOrder != null && hasScheduledOrder;
    }

    /**
     * Checks to see if the status is overdue or due.
     *
     * @return True if overdue or due.
     */
    public boolean isDueOrOverdue() {
        switch(getStatus()) {
            case DUE:
            case DUE_SOON:
            case OVERDUE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks if this health maintenance topic contains a scheduled appointment.
     * @return Returns true if a linked appointment is scheduled, false otherwise.
     */
    public boolean hasScheduledAppointment() {
        return schedAppointmentDate != null;
    }
}
