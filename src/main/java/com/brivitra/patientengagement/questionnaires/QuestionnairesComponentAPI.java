package com.brivitra.patientengagement.questionnaires;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The questionnaires component's API, as the library registers it at start-up.
 */
public class QuestionnairesComponentAPI implements IComponentAPI {
}
