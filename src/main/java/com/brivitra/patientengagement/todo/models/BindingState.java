package com.brivitra.patientengagement.todo.models;

/**
 * How a to-do row is bound: fresh, or again after its item changed.
 */
public enum BindingState {
    NEW,
    /**
     * The row's item changed since it was last bound.
     */
    UPDATED
}
