package com.brivitra.patientengagement.education;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The patient education component's API, as the library registers it at start-up.
 */
public class EducationComponentAPI implements IComponentAPI {
}
