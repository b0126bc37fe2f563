package com.brivitra.patientengagement.todo.enums;

/**
 * Where a load from the portal is.
 */
public enum LoadStatus {
    /**
     * No load has been started yet.
     */
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED,
    ERROR
}
