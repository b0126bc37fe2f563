/*
 * Gives components access to the library's appointment screens. Future appointments, video visit
 * scheduling and e-check-in each pair an access check, returning a ComponentAccessResult, with a
 * method that builds the screen's Intent. Web scheduling has only the access check, and care team
 * scheduling only the intent builder. That builder takes an IAppointmentProvider, the read-only
 * view of a provider this API uses.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The library's appointment screens.
 */
public interface IAppointmentComponentAPI extends IComponentAPI {
    /** A provider a patient can schedule with. */
    interface IAppointmentProvider {
        String getId();

        String getName();

        boolean canDirectSchedule();

        PEOrganizationInfo getPEOrganization();

        String getPcpType();

        String getPhotoUrl();

        boolean isIdEncrypted();

        boolean isPcp();
    }

    ComponentAccessResult hasAccessForFutureAppointmentActivity(PatientContext patientContext);

    Intent getFutureAppointmentActivityIntent(PatientContext patientContext, Context context, String csn, String orgId);

    /**
     * Needs no PatientContext, unlike the other intent builders here; it takes only the provider.
     */
    Intent getCareTeamSchedulingIntent(Context context, IAppointmentProvider provider);

    ComponentAccessResult hasAccessForVideoVisitScheduling(PatientContext patientContext);

    Intent getVideoVisitSchedulingIntent(PatientContext patientContext, Context context, String patientsCsn);

    ComponentAccessResult hasAccessForEcheckinActivity(PatientContext patientContext);

    Intent getEcheckinActivityIntent(PatientContext patientContext, Context context, String csn);

    ComponentAccessResult hasAccessForWebScheduling();
}
