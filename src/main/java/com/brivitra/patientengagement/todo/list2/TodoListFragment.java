package com.brivitra.patientengagement.todo.list2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.list.PatientCreatedTaskFragment;
import com.brivitra.patientengagement.todo.list.TodoListViewModel;
import com.brivitra.patientengagement.todo.models.Appointment2;
import com.brivitra.patientengagement.todo.models.TodoItem;
import com.brivitra.patientengagement.todo.notifications.PersonalizeFragment;

/**
 * The patient's to-do list: their tasks by priority, with the reminder settings and a new task
 * in the menu.
 */
public class TodoListFragment extends Fragment implements TodoCellViewHolder.CellActionListener {
    /**
     * Argument key shared by newInstance and onCreate; both must use the same key or
     * patientContext comes back null.
     */
    private static final String KEY_PATIENT_CONTEXT = "TodoListFragment.KEY_PATIENT_CONTEXT";

    /**
     * Null when the fragment was made without arguments; it is still passed on as it is to the
     * adapter, the view model and every launched screen.
     */
    private PatientContext patientContext;
    /**
     * Both are created in onCreateView and used by the observer set up in onViewCreated, so they
     * belong to the current view.
     */
    private TodoListAdapter adapter;
    private View loadingView;

    public static TodoListFragment newInstance(PatientContext patientContext) {
        TodoListFragment fragment = new TodoListFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when the context doesn't implement IComponentHost, including when getContext()
     * is null because the fragment is detached; callers then skip the title or the navigation.
     */
    private IComponentHost getHost(Context context) {
        return context instanceof IComponentHost ? (IComponentHost) context : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the plain constructor instead of
        // newInstance.
        patientContext = getArguments() == null ? null : getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        // Without this the framework never calls onCreateOptionsMenu, so the reminders and
        // new-task items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_list_fragment, container, false);
        loadingView = view.findViewById(R.id.wp_todo_list_loading);
        RecyclerView recyclerView = view.findViewById(R.id.wp_todo_list_recyclerview);
        // The adapter reports taps through CellActionListener with a position, which the handlers
        // below turn back into an item with adapter.getItem.
        adapter = new TodoListAdapter(patientContext, this);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ViewModelProviders.of(this) keeps the view model across configuration changes, and
        // observing with the view's lifecycle owner ties the observer to this view, so a recreated
        // view gets a fresh observer instead of one holding the old loadingView and adapter.
        ViewModelProviders.of(this).get(TodoListViewModel.class).load(patientContext).observe(getViewLifecycleOwner(), result -> {
            // Hidden on success and on failure alike, so a failed load shows a toast over whatever
            // the list held before.
            loadingView.setVisibility(View.GONE);
            if (result.isFailed()) {
                Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            } else {
                // The string is what the adapter gets to show when there are no tasks.
                adapter.setTasks(result.getItems(), getString(R.string.wp_todo_no_tasks));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so the title comes back after returning from a drill-down screen.
        IComponentHost host = getHost(getContext());
        if (host != null) {
            host.setComponentTitle(getString(R.string.wp_todo_title));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wp_todo_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        IComponentHost host = getHost(getContext());
        // Both items need a host; without one, or for any other item, the choice goes to the
        // superclass, which returns false for a Fragment.
        if (host != null && item.getItemId() == R.id.wp_todo_menu_reminders) {
            host.launchComponentFragment(PersonalizeFragment.newInstance(patientContext), NavigationType.DRILLDOWN);
            return true;
        } else if (host != null && item.getItemId() == R.id.wp_todo_menu_new_task) {
            host.launchComponentFragment(PatientCreatedTaskFragment.newInstance(patientContext), NavigationType.DRILLDOWN);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //region CellActionListener
    /** A health advisory's mark-complete button (when its schedule button is there too). */
    @Override
    public void onFirstActionClick(int position) {
        // Rows of any other type ignore this button.
        if (adapter.getItem(position) instanceof TodoItem) {
            openHealthAdvisory((TodoItem) adapter.getItem(position));
        }
    }

    /** An appointment's check-in button, or a health advisory's schedule or mark-complete button. */
    @Override
    public void onSecondActionClick(int position) {
        Object item = adapter.getItem(position);
        if (item instanceof Appointment2) {
            // The component API is null when it isn't provided, and the tap then does nothing.
            IAppointmentComponentAPI appointments = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
            if (appointments != null) {
                // Check-in uses the appointment's active CSN, while onItemClick opens the
                // appointment by getCsn().
                launch(appointments.getEcheckinActivityIntent(patientContext, getContext(), ((Appointment2) item).getActiveCsn()));
            }
        } else if (item instanceof TodoItem && ((TodoItem) item).canSchedule(patientContext)) {
            IMyChartRefComponentAPI myChartRef = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRef != null) {
                // Only advisories for which canSchedule(patientContext) is true go to scheduling,
                // by topic id.
                launch(myChartRef.getHealthAdvisoryScheduleAppointmentActivityIntent(patientContext, getContext(), null, ((TodoItem) item).getTopicId(), false));
            }
        } else if (item instanceof TodoItem) {
            // An advisory that can't be scheduled opens its own screen, the same as
            // onFirstActionClick does.
            openHealthAdvisory((TodoItem) item);
        }
    }

    /** Opens the appointment or health advisory of the row. */
    @Override
    public void onItemClick(int position) {
        Object item = adapter.getItem(position);
        // Rows that are neither an appointment nor a health advisory do nothing when tapped.
        if (item instanceof Appointment2) {
            IAppointmentComponentAPI appointments = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
            if (appointments != null) {
                launch(appointments.getFutureAppointmentActivityIntent(patientContext, getContext(), ((Appointment2) item).getCsn(), null));
            }
        } else if (item instanceof TodoItem) {
            openHealthAdvisory((TodoItem) item);
        }
    }
    //endregion

    /** The health advisory screen, where it can be marked complete. */
    private void openHealthAdvisory(TodoItem item) {
        IMyChartRefComponentAPI myChartRef = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRef != null) {
            // The advisory is found by topic id alone; the other arguments are passed as null.
            launch(myChartRef.getHealthAdvisoryActivityIntent(patientContext, getContext(), null, item.getTopicId(), null, null));
        }
    }

    private void launch(Intent intent) {
        // A null intent from a component API is skipped, so the tap does nothing.
        if (intent != null) {
            startActivity(intent);
        }
    }
}
