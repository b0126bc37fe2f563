package com.brivitra.patientengagement.todo.models;

/**
 * An entry of the to-do list that can be matched against another (e.g. one opened by a link).
 */
public interface ToDoEntry {
    boolean matches(ToDoEntry entry);
}
