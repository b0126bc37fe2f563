package com.brivitra.patientengagement.testresults;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The test results component's API, as the library registers it at start-up.
 */
public class TestResultsComponentAPI implements IComponentAPI {
}
