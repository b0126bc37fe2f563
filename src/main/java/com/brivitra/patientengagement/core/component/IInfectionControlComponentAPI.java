/*
 * Declares the operations another module calls to check access to COVID status screens and to
 * build their fragments and views, both for a logged-in patient and before login, with the
 * prelogin widget offered for either a fragment or an activity host.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The interface for the infection control component.
 */
public interface IInfectionControlComponentAPI extends IComponentAPI {

    boolean canAnyPatientAccessCovidStatusAndHealthWallet(UserContext context);

    ComponentAccessResult hasAccessForCovidStatus(PatientContext patientContext);

    /**
     * sourcePageId is annotated nullable, so callers may omit the page the request came from.
     */
    Fragment makeCovidStatusFragment(PatientContext selectedPatient, @Nullable String sourcePageId);

    ComponentAccessResult hasAccessForPreloginCovidStatus(PatientContext patientContext);

    View makePreloginCovidStatusWidget(Context context, Fragment hostingFragment, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme);

    /**
     * Same as the overload above but hosted by an activity instead of a fragment.
     */
    View makePreloginCovidStatusWidget(Context context, FragmentActivity activity, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme);

    Fragment makeCovidPreloginOnboardingFragment(PatientContext patientContext);
}
