package com.brivitra.patientengagement.core.component;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The messaging component.
 */
public interface IMessagingComponentAPI extends IComponentAPI {
    /** A provider a patient can message. */
    interface IMessageProvider {
    }

    ComponentAccessResult hasAccessForSendingMedicalAdviceMessage(PatientContext patientContext);
}
