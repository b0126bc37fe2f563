package com.brivitra.patientengagement.todo.models;

/**
 * The organization an appointment belongs to.
 */
public class OrgInfo {
    /**
     * Has no fields, so parsing fills nothing in.
     */
    public OrgInfo() {
    }
}
