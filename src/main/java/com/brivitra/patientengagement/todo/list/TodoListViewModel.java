package com.brivitra.patientengagement.todo.list;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.component.TodoWebService;
import com.brivitra.patientengagement.todo.models.TodoTask;
import com.brivitra.patientengagement.todo.models.responses.TasksResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TodoListViewModel extends ViewModel {
    /**
     * Created lazily and then reused, so every load call returns and updates the same LiveData.
     */
    private MutableLiveData<ListResult> result;

    /**
     * Lets loadWith callers supply the task source, which reports back through the two listeners
     * it is given.
     */
    public interface ListLoader {
        void request(
                PatientContext patientContext,
                OnWebServiceCompleteListener<TasksResponse> onWebServiceCompleteListener,
                OnWebServiceErrorListener onWebServiceErrorListener);
    }

    private class DefaultListLoader implements ListLoader {
        @Override
        public void request(
                PatientContext patientContext,
                OnWebServiceCompleteListener<TasksResponse> onWebServiceCompleteListener,
                OnWebServiceErrorListener onWebServiceErrorListener
        ) {
            TodoWebService.getInstance()
                    .getTasks(patientContext)
                    .setCompleteListener(onWebServiceCompleteListener)
                    .setErrorListener(onWebServiceErrorListener)
                    .run();
        }
    }

    /**
     * A success holds the task list with failed false; a failure holds failed true and a null item
     * list.
     */
    public class ListResult {
        private List<TodoTask> items;
        private boolean failed;

        ListResult(List<TodoTask> items) {
            this.items = items;
        }

        ListResult(boolean failed) {
            this.failed = failed;
        }

        public List<TodoTask> getItems() {
            return items;
        }

        public boolean isFailed() {
            return failed;
        }
    }

    /**
     * LiveData.setValue must be called on the main thread, so the loader has to deliver these
     * callbacks there; the error path relies on loadWith having already created result.
     */
    private void fetch(PatientContext patientContext, ListLoader listLoader) {
        listLoader.request(
                patientContext,
                new OnWebServiceCompleteListener<TasksResponse>() {
                    @Override
                    public void onWebServiceComplete(TasksResponse response) {
                        publish(response.getTasks());
                    }
                },
                new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        result.setValue(new ListResult(true));
                    }
                }
        );
    }

    /**
     * A null list is published as an empty one, so a successful result never carries null items;
     * the list is sorted in place and that same list is published.
     */
    private void publish(List<TodoTask> tasks) {
        if (result == null) {
            result = new MutableLiveData<>();
        }

        if (tasks == null) {
            tasks = new ArrayList<>();
        }

        // Tasks without a priority go last; equal priorities are ordered by name.
        Collections.sort(tasks, new Comparator<TodoTask>() {
            @Override
            public int compare(TodoTask a, TodoTask b) {
                // Equal tasks return 0 before the priority checks; two tasks without a priority
                // are ordered by name like tasks of equal rank.
                if (a.equals(b)) {
                    return 0;
                } else if (a.getPriority() == null && b.getPriority() == null) {
                    return a.getName() == null || b.getName() == null ? 0 : a.getName().compareToIgnoreCase(b.getName());
                } else if (b.getPriority() == null) {
                    return -1;
                } else if (a.getPriority() == null) {
                    return 1;
                } else {
                    // Lower rank sorts first: ranks 1 "beta", 1 "Alpha" and 2 "aaa" end up ordered
                    // "Alpha", "beta", "aaa".
                    int priorityDiff = Integer.compare(a.getPriority().getRank(), b.getPriority().getRank());
                    // When either name is null, tasks of equal rank compare as equal instead of
                    // being ordered by name.
                    if (priorityDiff != 0 || a.getName() == null || b.getName() == null) {
                        return priorityDiff;
                    } else {
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                }
            }
        });

        result.setValue(new ListResult(tasks));
    }

    /**
     * Fetch tasks from the service and publish the result.
     *
     * @param patientContext The patient context to use in the service request.
     * @return A LiveData for the result.
     */
    public LiveData<ListResult> load(PatientContext patientContext) {
        return loadWith(patientContext, new DefaultListLoader());
    }

    /**
     * Fetch tasks from the service and publish the result.
     *
     * @param patientContext The patient context to use in the service request.
     * @param listLoader The loader to use to fetch the tasks.
     * @return A LiveData for the result.
     */
    public LiveData<ListResult> loadWith(PatientContext patientContext, ListLoader listLoader) {
        // Creating the LiveData before the request starts gives the caller something to observe
        // even when the loader answers later.
        if (result == null) {
            result = new MutableLiveData<>();
        }

        fetch(patientContext, listLoader);
        return result;
    }
}
