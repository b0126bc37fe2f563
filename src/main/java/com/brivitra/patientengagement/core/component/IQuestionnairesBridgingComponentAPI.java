/*
 * Declares an access check for questionnaires and an Intent builder for a questionnaire assigned
 * to the patient, named by csn, survey key and survey id.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The library's questionnaire screens, for the components.
 */
public interface IQuestionnairesBridgingComponentAPI extends IComponentAPI {
    ComponentAccessResult hasAccessForQuestionnaireActivity(PatientContext patientContext);

    Intent getPatientAssignedQuestionnaireActivityIntent(PatientContext patientContext, Context context, String csn, String surveyKey, String surveyId);
}
