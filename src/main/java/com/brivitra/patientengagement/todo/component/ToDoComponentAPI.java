package com.brivitra.patientengagement.todo.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The to-do component's API, as the library registers it at start-up. It has no screens yet:
 * each screen is null, which the library reports as a feature it cannot open.
 */
public class ToDoComponentAPI implements IToDoComponentAPI {

    @Override
    public Fragment getToDoFragment(PatientContext patientContext, Context context, boolean showChanges) {
        return null;
    }

    @Override
    public Fragment getToDoFragment(PatientContext patientContext, Context context, String ltkId, String ltkInstant) {
        return null;
    }

    @Override
    public Fragment getToDoOverdueFragment(PatientContext patientContext, Context context) {
        return null;
    }
}
