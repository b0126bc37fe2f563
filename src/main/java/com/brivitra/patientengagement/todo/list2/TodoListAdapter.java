package com.brivitra.patientengagement.todo.list2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Appointment2;
import com.brivitra.patientengagement.todo.models.BindingState;
import com.brivitra.patientengagement.todo.models.FlowsheetItem;
import com.brivitra.patientengagement.todo.models.FutureTasksItem;
import com.brivitra.patientengagement.todo.models.MarItem;
import com.brivitra.patientengagement.todo.models.TaskItem;
import com.brivitra.patientengagement.todo.models.TaskType;
import com.brivitra.patientengagement.todo.models.TodoTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The rows of the to-do list: a header before each priority, then each task's item, in the
 * order given; a note when there is nothing to do.
 */
public class TodoListAdapter extends RecyclerView.Adapter<TodoCellViewHolder> {
    /** Which views a row has; chosen from the item it shows. */
    public enum CellMode {
        /**
         * Used as view types by ordinal, so creating a holder relies on the order of these
         * constants.
         */
        CELL_HEADER,
        CELL_MEDS_BUCKET,
        CELL_ACTION_NONE,
        CELL_ACTION_ONE,
        CELL_ACTION_TWO,
        CELL_ACTION_PROGRESS_COMPLETED,
        CELL_ACTION_PROGRESS,
        CELL_STATUS_COMPLETED,
        CELL_FOOTER,
        CELL_FUTURE
    }

    private final PatientContext patientContext;
    private final TodoCellViewHolder.CellActionListener listener;
    private final List<Object> rows = new ArrayList<>();

    TodoListAdapter(PatientContext patientContext, TodoCellViewHolder.CellActionListener listener) {
        this.patientContext = patientContext;
        this.listener = listener;
    }

    /**
     * Replaces all rows and refreshes the whole list.
     */
    void setTasks(List<TodoTask> tasks, CharSequence emptyNote) {
        rows.clear();
        TodoTask.Priority lastPriority = null;
        for (TodoTask task : tasks) {
            // A task without an item gets no row and doesn't affect headers.
            if (task.getItem() == null) {
                continue;
            }
            // A header goes before the first row and wherever the priority name changes. Names are
            // compared, so priorities A, A, B, A give header A, a, a, header B, b, header A, a. A
            // null name counts as its own group.
            if (rows.isEmpty() || !Objects.equals(name(task.getPriority()), name(lastPriority))) {
                rows.add(new HeaderRow(task.getPriority()));
            }
            lastPriority = task.getPriority();
            rows.add(task.getItem());
        }
        // The note appears only when no task had an item.
        if (rows.isEmpty()) {
            rows.add(new NoteRow(emptyNote));
        }
        notifyDataSetChanged();
    }

    private static String name(TodoTask.Priority priority) {
        return priority == null ? null : priority.getName();
    }

    /**
     * Gives the raw row, which may be a HeaderRow, a NoteRow or a task item.
     */
    Object getItem(int position) {
        return rows.get(position);
    }

    private static CellMode modeOf(Object row) {
        // Checked in this order. FlowsheetItem and flowsheet-category TaskItems both get the
        // progress mode, and any other item gets two actions.
        if (row instanceof HeaderRow) {
            return CellMode.CELL_HEADER;
        } else if (row instanceof NoteRow) {
            return CellMode.CELL_FOOTER;
        } else if (row instanceof FutureTasksItem) {
            return CellMode.CELL_FUTURE;
        } else if (row instanceof Appointment2) {
            return CellMode.CELL_ACTION_ONE;
        } else if (row instanceof MarItem) {
            return CellMode.CELL_MEDS_BUCKET;
        } else if (row instanceof FlowsheetItem) {
            return CellMode.CELL_ACTION_PROGRESS_COMPLETED;
        } else if (row instanceof TaskItem && ((TaskItem) row).getCategory() == TaskType.Category2.FLOWSHEET) {
            return CellMode.CELL_ACTION_PROGRESS_COMPLETED;
        }
        return CellMode.CELL_ACTION_TWO;
    }

    @Override
    public int getItemViewType(int position) {
        // The mode's ordinal is the view type; onCreateViewHolder reverses it.
        return modeOf(rows.get(position)).ordinal();
    }

    @Override
    public TodoCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CellMode mode = CellMode.values()[viewType];
        int layout;
        switch (mode) {
            case CELL_HEADER:
                layout = R.layout.wp_todo_header_cell;
                break;
            case CELL_FOOTER:
                layout = R.layout.wp_todo_footer_cell;
                break;
            case CELL_FUTURE:
                layout = R.layout.wp_todo_future_cell;
                break;
            default:
                // Every task mode uses the same cell layout; the mode passed to the holder tells
                // them apart.
                layout = R.layout.wp_todo_task_cell;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new TodoCellViewHolder(view, mode, listener, patientContext);
    }

    @Override
    public void onBindViewHolder(TodoCellViewHolder holder, int position) {
        // Every bind uses BindingState.NEW.
        holder.bind(rows.get(position), BindingState.NEW);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
