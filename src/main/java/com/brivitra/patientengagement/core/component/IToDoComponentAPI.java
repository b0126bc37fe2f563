/*
 * Declares fragments for the to-do screen: one that may show changes, one opened on a given ltkId
 * and ltkInstant, and one for overdue items.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The to-do component.
 */
public interface IToDoComponentAPI extends IComponentAPI {
    Fragment getToDoFragment(PatientContext patientContext, Context context, boolean showChanges);

    Fragment getToDoFragment(PatientContext patientContext, Context context, String ltkId, String ltkInstant);

    Fragment getToDoOverdueFragment(PatientContext patientContext, Context context);
}
