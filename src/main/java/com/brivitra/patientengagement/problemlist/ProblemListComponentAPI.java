package com.brivitra.patientengagement.problemlist;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The the problem list component's API, as the library registers it at start-up.
 */
public class ProblemListComponentAPI implements IComponentAPI {
}
