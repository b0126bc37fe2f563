package com.brivitra.patientengagement.messaging;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The messaging component's API, as the library registers it at start-up.
 */
public class MessagingComponentAPI implements IMessagingComponentAPI {

    /** Medical advice messages need the patient's MEDADVICE security point. */
    @Override
    public ComponentAccessResult hasAccessForSendingMedicalAdviceMessage(PatientContext patientContext) {
        // Checked before the security point, so a missing context or patient reports
        // NOT_AUTHENTICATED instead of throwing.
        if (patientContext == null || patientContext.getPatient() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return patientContext.getPatient().hasSecurityPoint("MEDADVICE") ? ComponentAccessResult.ACCESS_ALLOWED
                : ComponentAccessResult.MISSING_SECURITY;
    }
}
