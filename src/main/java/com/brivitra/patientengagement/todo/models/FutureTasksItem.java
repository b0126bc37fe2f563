package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import com.brivitra.patientengagement.todo.R;
import com.google.gson.annotations.SerializedName;

/**
 * The row that stands for the tasks due after the ones listed.
 */
public class FutureTasksItem {
    @SerializedName("Count")
    private int count;

    public CharSequence getText(Context context) {
        // The count picks the plural form and fills in the number. An absent key gives 0, which
        // uses the locale's form for 0.
        return context.getResources().getQuantityString(R.plurals.wp_todo_future_tasks, count, count);
    }
}
