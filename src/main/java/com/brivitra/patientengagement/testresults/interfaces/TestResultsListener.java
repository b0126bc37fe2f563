package com.brivitra.patientengagement.testresults.interfaces;

import com.brivitra.patientengagement.testresults.models.TestResultGroup;

/**
 * What the test results list asks of its screen.
 */
public interface TestResultsListener {
    /** Load the next page, or again after a failure. */
    void onRetryRequested();

    /**
     * An organization header was tapped.
     */
    void onOrganizationSelected(TestResultGroup testResultGroup);

    /**
     * The reason a tapped result cannot be opened.
     */
    void onErrorMessage(String error);
}
