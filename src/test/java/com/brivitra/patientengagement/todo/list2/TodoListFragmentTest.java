package com.brivitra.patientengagement.todo.list2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoComponentAPI;
import com.brivitra.patientengagement.todo.models.TodoTask;
import com.brivitra.patientengagement.todo.notifications.PersonalizeFragment;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import epic.mychart.android.library.components.ComponentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen lets every row be laid out as a child at once. rowTitles and row rely on this,
 * because they only see laid-out children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TodoListFragmentTest {
    /**
     * Created fresh for each test; its patientContext is the patient the fragments load for.
     */
    private TestSession session;
    /**
     * Set when JUnit builds the test instance, which happens before setUp and before any test
     * changes the zone, so tearDown can put the zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        session = new TestSession();
        // FEATURES is static and shared across tests, so anything added here must be removed in
        // tearDown or later tests would see it.
        TestSession.FEATURES.addAll(Arrays.asList(SupportedFeature.MYC3_NOTIFICATION_SETTINGS, SupportedFeature.MARK_HMTOPIC_COMPLETE));
        // Must be registered before showList asks the provider for IToDoComponentAPI.
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ToDo, new ToDoComponentAPI());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        TestSession.FEATURES.removeAll(Arrays.asList(SupportedFeature.MYC3_NOTIFICATION_SETTINGS, SupportedFeature.MARK_HMTOPIC_COMPLETE));
    }

    /**
     * Returns the host activity rather than the fragment, so tests can pass it to
     * ComponentHosts.next for screens the list opens.
     */
    private ComponentActivity showList() {
        IToDoComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        ComponentActivity host = ComponentHosts.start(api.getToDoFragment(session.patientContext, RuntimeEnvironment.getApplication(), false));
        TodoListFragment list = ComponentHosts.fragmentOf(host);
        RecyclerView rows = list.getView().findViewById(R.id.wp_todo_list_recyclerview);
        // Requires more than one adapter item and more than one laid-out row, so a list holding a
        // single row does not yet count as loaded.
        TestSession.await(() -> rows.getAdapter().getItemCount() > 1 && rows.getChildCount() > 1);
        return host;
    }

    /**
     * Section headers carry wp_header_text and task rows carry mainText, so the titles come back
     * as headers and tasks mixed in display order.
     */
    private static List<String> rowTitles(Fragment list) {
        RecyclerView rows = list.getView().findViewById(R.id.wp_todo_list_recyclerview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView title = row.findViewById(R.id.wp_header_text) != null ? row.findViewById(R.id.wp_header_text) : row.findViewById(R.id.mainText);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /**
     * Takes the first row with this title. If no row has the title, indexOf gives -1, getChildAt
     * returns null, and the caller's findViewById throws a NullPointerException.
     */
    private static View row(Fragment list, String title) {
        RecyclerView rows = list.getView().findViewById(R.id.wp_todo_list_recyclerview);
        return rows.getChildAt(rowTitles(list).indexOf(title));
    }

    @Test
    public void toDoListShowsThePatientsTasksByPriorityThenNameWithEachKindOfRow() {
        TodoListFragment list = ComponentHosts.fragmentOf(showList());

        // Each section header comes directly before its tasks: Overdue, then Today, then
        // Medications.
        assertEquals(Arrays.asList("Overdue", "Colon cancer screening", "Today", "Annual physical", "Blood pressure", "Walk 30 minutes",
                "Medications", "Aspirin 81 mg", "Metformin 500 mg"), rowTitles(list));
        // appointment: its card and the check-in button
        assertEquals(View.VISIBLE, row(list, "Annual physical").findViewById(R.id.wp_task_appointment_background).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Annual physical").findViewById(R.id.secondActionButton).getVisibility());
        // overdue advisory: when it was due, and its mark-complete button
        assertTrue(((TextView) row(list, "Colon cancer screening").findViewById(R.id.secondText)).getText().toString().startsWith("Overdue since"));
        assertEquals("Mark complete", ((TextView) row(list, "Colon cancer screening").findViewById(R.id.secondActionLabel)).getText().toString());
        // task: done and not-done buttons; dose given and reading entered: their status
        assertEquals(View.VISIBLE, row(list, "Walk 30 minutes").findViewById(R.id.firstActionButton).getVisibility());
        // The same secondText id holds the overdue date on an advisory row but a time-of-day label
        // on a task row.
        assertEquals("Morning", ((TextView) row(list, "Walk 30 minutes").findViewById(R.id.secondText)).getText().toString());
        assertEquals("Done", ((TextView) row(list, "Metformin 500 mg").findViewById(R.id.statusText)).getText().toString());
        assertEquals("Done", ((TextView) row(list, "Blood pressure").findViewById(R.id.statusText)).getText().toString());
        assertEquals("Take with food", ((TextView) row(list, "Aspirin 81 mg").findViewById(R.id.fourthText)).getText().toString());
    }

    @Test
    public void aProgressTaskWithNothingEnteredShowsItsGoal() {
        TodoListFragment list = ComponentHosts.fragmentOf(showList());
        // Parsed with a plain Gson rather than GsonUtil. The task has a goal threshold of 8
        // glasses and no entered progress.
        TodoTask water = new Gson().fromJson("{\"Name\":\"Water\",\"Priority\":{\"Rank\":2,\"Name\":\"Today\"},\"Task\":{\"TaskType\":"
                + "{\"Name\":\"Water\",\"Category\":2,\"ShowsProgress\":true,\"Thresholds\":[{\"Value\":\"8\",\"Unit\":\"glasses\"}]}}}", TodoTask.class);
        RecyclerView rows = list.getView().findViewById(R.id.wp_todo_list_recyclerview);
        ((TodoListAdapter) rows.getAdapter()).setTasks(Arrays.asList(water), "");
        // The new row is only bound and laid out once the main looper runs, so the test waits for
        // its title.
        TestSession.await(() -> rowTitles(list).contains("Water"));
        // With nothing entered, the progress text holds only the separator and the goal, leaving
        // the current amount blank.
        assertEquals(" / 8", ((TextView) row(list, "Water").findViewById(R.id.progressText)).getText().toString());
        assertEquals("glasses", ((TextView) row(list, "Water").findViewById(R.id.unitText)).getText().toString());
    }

    @Test
    public void newTaskRepeatsAsPickedInTheRepetitionPickerAndJoinsTheList() throws Exception {
        ComponentActivity listHost = showList();
        // Calls the menu handler directly with a fake menu item instead of tapping a toolbar.
        ComponentHosts.fragmentOf(listHost).onOptionsItemSelected(new RoboMenuItem(R.id.wp_todo_menu_new_task));
        // next returns the activity that the list started for the new-task screen.
        ComponentActivity host = ComponentHosts.next(listHost);
        Fragment newTask = ComponentHosts.fragmentOf(host);
        Button repetition = newTask.getView().findViewById(R.id.wp_todo_patientcreatedtask_repetition);
        assertEquals("Once", repetition.getText().toString());

        repetition.performClick();
        // The click shows a DialogFragment through a transaction that commits later. Running the
        // pending transactions makes it findable by its tag.
        host.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("RepetitionDialog")).getDialog();
        pick(dialog.findViewById(R.id.pctDetailUnitSpinner), 1); // days
        pick(dialog.findViewById(R.id.pctDetailNumberSpinner), 2); // the third number: 3
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button applies the pick. Idling the main looper lets the button's label
        // update before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // Unit index 1 and number index 2 produce the label "Every 3 days".
        assertEquals("Every 3 days", repetition.getText().toString());

        ((EditText) newTask.getView().findViewById(R.id.wp_todo_patientcreatedtask_name)).setText("Stretch");
        newTask.getView().findViewById(R.id.wp_todo_patientcreatedtask_save).performClick();
        // Saving pops the new-task screen, so an empty back stack marks the save as finished.
        TestSession.await(() -> host.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // A new list is shown so the tasks reload, and both the My tasks header and the new task
        // appear in it.
        assertTrue(rowTitles(ComponentHosts.fragmentOf(showList())).containsAll(Arrays.asList("My tasks", "Stretch")));
    }

    /** Turns a picker to a value as a swipe would, telling its listener. */
    private static void pick(NumberPicker picker, int value) throws Exception {
        // NumberPicker.setValue does not notify the value-change listener. The private
        // setValueInternal with notify set to true does, so listeners see the pick as if a user
        // made it.
        Method setValue = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        setValue.setAccessible(true);
        setValue.invoke(picker, value, true);
    }

    @Test
    public void reminderSettingsLoadAndSaveKeepingTheDailyTime() {
        // A fixed zone makes the daily time compare the same on any machine; tearDown restores the
        // default.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        ComponentActivity listHost = showList();
        ComponentHosts.fragmentOf(listHost).onOptionsItemSelected(new RoboMenuItem(R.id.wp_todo_menu_reminders));
        PersonalizeFragment settings = ComponentHosts.fragmentOf(ComponentHosts.next(listHost));
        View loading = settings.getView().findViewById(R.id.wp_todo_personalize_loading);
        // The settings load from the server first. The loading view turning GONE marks the end of
        // that load.
        TestSession.await(() -> loading.getVisibility() == View.GONE);
        CompoundButton push = settings.getView().findViewById(R.id.wp_todo_personalize_push);
        assertTrue(((CompoundButton) settings.getView().findViewById(R.id.wp_todo_personalize_badge)).isChecked());
        assertFalse(push.isChecked());

        push.setChecked(true);
        TimePicker time = settings.getView().findViewById(R.id.wp_todo_personalize_time);
        time.setHour(9);
        time.setMinute(30);
        // Saving is asynchronous as well, and the loading view returns to GONE when it completes.
        settings.getView().findViewById(R.id.wp_todo_personalize_save).performClick();
        TestSession.await(() -> loading.getVisibility() == View.GONE);

        // A fresh PersonalizeFragment for the same patient, hosted on its own, shows that the
        // values came from the saved settings and not from the old views.
        PersonalizeFragment reloaded = ComponentHosts.fragmentOf(ComponentHosts.start(PersonalizeFragment.newInstance(session.patientContext)));
        View reloading = reloaded.getView().findViewById(R.id.wp_todo_personalize_loading);
        TestSession.await(() -> reloading.getVisibility() == View.GONE);
        assertTrue(((CompoundButton) reloaded.getView().findViewById(R.id.wp_todo_personalize_push)).isChecked());
        TimePicker reloadedTime = reloaded.getView().findViewById(R.id.wp_todo_personalize_time);
        // 9:30 comes back unchanged, so the time is saved and reloaded without a shift.
        assertEquals(9, reloadedTime.getHour());
        assertEquals(30, reloadedTime.getMinute());
    }
}
