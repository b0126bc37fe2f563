package com.brivitra.patientengagement.todo.models.responses;

import com.brivitra.patientengagement.todo.models.TodoTask;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The portal's answer with the patient's to-do tasks.
 */
public class TasksResponse {
    @SerializedName("Tasks")
    private List<TodoTask> tasks;

    /**
     * This is null, not empty, when the response has no Tasks, so callers must check for null.
     */
    public List<TodoTask> getTasks() {
        return tasks;
    }
}
