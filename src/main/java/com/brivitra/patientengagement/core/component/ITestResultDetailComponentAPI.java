/*
 * Declares an access check and an Intent builder for the test result detail screen. Both take the
 * organization the result comes from, so the answer can differ by source; the builder also takes
 * the order csn, the activity title and whether to log that csn.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The library's test result detail screen.
 */
public interface ITestResultDetailComponentAPI extends IComponentAPI {
    ComponentAccessResult hasAccessToTestResultDetails(PatientContext patientContext, IOrganizationInfo fromOrganization);

    Intent getTestResultDetailIntent(PatientContext patientContext, EncounterContext encounterContext, Context context, String resultId, String resultName, IOrganizationInfo fromOrganization, String orderCsn, String activityTitle, boolean logOrderCsn);
}
