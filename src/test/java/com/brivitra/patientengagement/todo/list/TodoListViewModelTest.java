package com.brivitra.patientengagement.todo.list;

import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.models.TodoTask;
import com.brivitra.patientengagement.todo.models.responses.TasksResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TodoListViewModelTest {

    /**
     * Flattens the result's items to their names in list order, so one assertEquals can compare a
     * whole ordering.
     */
    private static List<String> names(TodoListViewModel.ListResult result) {
        List<String> names = new ArrayList<>();
        for (TodoTask task : result.getItems()) {
            names.add(task.getName());
        }
        return names;
    }

    @Test
    public void tasksWithoutPriorityGoLastOrderedByNameWhateverTheirOrderIn() {
        // Tasks with a Priority come first by Rank, so Pills at rank 1 precedes the two rank-2
        // tasks. Within a rank, and among tasks with no priority, the order goes by name: Apples
        // before Bath, and call before walk, although walk is first in the JSON.
        TasksResponse response = GsonUtil.getGson().fromJson("{\"Tasks\": [{\"Name\": \"walk\"}, {\"Name\": \"Bath\", \"Priority\": {\"Rank\": 2}},"
                + " {\"Name\": \"call\"}, {\"Name\": \"Apples\", \"Priority\": {\"Rank\": 2}}, {\"Name\": \"Pills\", \"Priority\": {\"Rank\": 1}}]}", TasksResponse.class);
        // The first argument is null and the lambda never reads its patient parameter. It calls
        // the completion callback synchronously, so getValue can be read straight after.
        TodoListViewModel.ListResult result = new TodoListViewModel()
                .loadWith(null, (patient, complete, error) -> complete.onWebServiceComplete(response)).getValue();

        assertEquals(Arrays.asList("Pills", "Apples", "Bath", "call", "walk"), names(result));
    }

    @Test
    public void failedLoadReplacesTheListAndNoTasksIsAnEmptyList() {
        TodoListViewModel model = new TodoListViewModel();
        model.loadWith(null, (patient, complete, error) -> complete.onWebServiceComplete(new TasksResponse()));
        // A response whose Tasks list is absent still yields an empty item list, not null.
        assertTrue(model.loadWith(null, (patient, complete, error) -> complete.onWebServiceComplete(new TasksResponse())).getValue().getItems().isEmpty());

        // A failure after a successful load does not keep the earlier items: isFailed is true and
        // getItems is null.
        TodoListViewModel.ListResult failed = model.loadWith(null, (patient, complete, error) ->
                error.onWebServiceError(new WebServiceFailedException(WebServiceExceptionType.WebServerError, "down"))).getValue();
        assertTrue(failed.isFailed());
        assertNull(failed.getItems());
    }
}
