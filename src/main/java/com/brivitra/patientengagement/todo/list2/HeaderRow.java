/*
 * A header row for one task priority. getTitle gives the text for a priority and does not depend
 * on the row instance.
 */
package com.brivitra.patientengagement.todo.list2;

import android.content.Context;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TodoTask;

/**
 * The header over the tasks of one priority.
 */
public class HeaderRow {
    private final TodoTask.Priority headerType;

    HeaderRow(TodoTask.Priority headerType) {
        this.headerType = headerType;
    }

    public TodoTask.Priority getHeaderType() {
        return headerType;
    }

    public static CharSequence getTitle(Context context, TodoTask.Priority headerType) {
        // A null priority, or one without a name, falls back to the "other" header string.
        return headerType == null || headerType.getName() == null ? context.getString(R.string.wp_todo_header_other) : headerType.getName();
    }
}
