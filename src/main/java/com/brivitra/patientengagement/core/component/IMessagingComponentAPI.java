/*
 * Declares what the messaging component offers other components: a provider a patient can message,
 * with its organization, photo and out-of-contact end date, and a check for whether the patient
 * may send a medical advice message.
 */
package com.brivitra.patientengagement.core.component;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;

/**
 * The messaging component.
 */
public interface IMessagingComponentAPI extends IComponentAPI {
    /** A provider a patient can message. */
    interface IMessageProvider {
        String getId();

        String getName();

        PEOrganizationInfo getPEOrganizationForMessage();

        Date getOutOfContactEndDate();

        boolean isProviderIdEncrypted();

        String getPhotoUrl();
    }

    ComponentAccessResult hasAccessForSendingMedicalAdviceMessage(PatientContext patientContext);
}
