/*
 * Lets components query the host library's session state: whether the user is fully authenticated,
 * the current user and patient contexts, and whether the app is self-submitted or a test library
 * has expired. Components can also ask the host to switch the current person, switch organization
 * or log out.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The application (library) hosting the components: its session and account actions.
 */
public interface IApplicationComponentAPI extends IComponentAPI {
    boolean isFullyAuthenticated();

    UserContext getCurrentUserContext();

    PatientContext getCurrentPatientContext();

    void switchCurrentPerson(Context context, IPEPerson person);

    boolean isSelfSubmittedApp();

    boolean isTestLibraryExpired();

    void logout(Context context);

    void switchOrg(Context context);
}
