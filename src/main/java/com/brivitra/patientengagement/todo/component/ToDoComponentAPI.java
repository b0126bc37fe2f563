package com.brivitra.patientengagement.todo.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.list2.TodoListFragment;

/**
 * The to-do component's API, as the library registers it at start-up: each way in (the list, a
 * task's changes, one task, the overdue tasks) opens the patient's to-do list.
 */
public class ToDoComponentAPI implements IToDoComponentAPI {
    @Override
    public Fragment getToDoFragment(PatientContext patientContext, Context context, boolean showChanges) {
        // Each entry returns a new fragment that holds only the patient context.
        return TodoListFragment.newInstance(patientContext);
    }

    @Override
    public Fragment getToDoFragment(PatientContext patientContext, Context context, String ltkId, String ltkInstant) {
        // Same list as the other entries. The task arguments are not passed to it.
        return TodoListFragment.newInstance(patientContext);
    }

    @Override
    public Fragment getToDoOverdueFragment(PatientContext patientContext, Context context) {
        return TodoListFragment.newInstance(patientContext);
    }
}
