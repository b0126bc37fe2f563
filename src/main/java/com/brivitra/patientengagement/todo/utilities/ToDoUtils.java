package com.brivitra.patientengagement.todo.utilities;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;

import java.util.TimeZone;

/**
 * What the patient may do from the to-do list, and the device's time zone.
 */
public class ToDoUtils {
    private ToDoUtils() {
    }

    public static TimeZoneInfo getDefaultTimeZoneInfo() {
        // Uses the device's default zone id at the moment of the call, such as "America/Chicago".
        return new TimeZoneInfo(TimeZone.getDefault().getID());
    }

    /** Whether the patient may schedule appointments. */
    public static boolean isSchedulingAllowed(PatientContext patientContext) {
        // False when there is no patient, so the second check in the reason-for-visit method never
        // reaches a null patient. Needs a non-null patientContext.
        return patientContext.getPatient() != null && patientContext.getPatient().hasSecurityPoint("MAKEAPPT");
    }

    /** Whether the patient may schedule by a reason for visit. */
    public static boolean isReasonForVisitSchedulingAllowed(PatientContext patientContext) {
        return isSchedulingAllowed(patientContext) && patientContext.getPatient().hasSecurityPoint("DIRECTSCHED");
    }

    public static boolean canUpdateNotificationSettings(PatientContext patientContext) {
        // Unlike the checks above, this accepts a null patientContext and a null organization,
        // returning false for either.
        return patientContext != null && patientContext.getOrganization() != null
                && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MYC3_NOTIFICATION_SETTINGS);
    }
}
