/*
 * Builds the portal requests for test results; it sends nothing itself. Each method hands the
 * patient or encounter context, a shared version string, a path and the TestResultsResponse class
 * to WebService.forContext and returns the request for the caller to set up and run. The requests
 * for all results and for a hospital stay also carry the onlyFirstPage flag as a parameter. The
 * class has no mutable state, so one instance serves every caller.
 */
package com.brivitra.patientengagement.testresults;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.testresults.models.TestResultItem;
import com.brivitra.patientengagement.testresults.models.TestResultsResponse;

/**
 * The portal's test results services: a page of the patient's results (the page's token goes at
 * the end of the URL), the results of all linked organizations, and those of a hospital stay.
 */
public class TestResultsServiceProvider {
    /**
     * Passed as the version argument to every request this class builds.
     */
    private static final String VERSION = "_2019";
    /**
     * Created when the class loads; get() returns this same instance each time.
     */
    private static final TestResultsServiceProvider instance = new TestResultsServiceProvider();

    public static TestResultsServiceProvider get() {
        return instance;
    }

    public IWebService<TestResultsResponse> getTestResultsPage(PatientContext patientContext) {
        // The path ends in a slash and carries no token of its own.
        return WebService.forContext(patientContext, VERSION, "{PatientIndex}/TestResults/GetPage/", TestResultsResponse.class);
    }

    public IWebService<TestResultsResponse> getPatientTestResults(PatientContext patientContext, TestResultItem[] resultItems, boolean onlyFirstPage,
                                                                 boolean includeExternal) {
        // onlyFirstPage is sent as a parameter named "onlyFirstPage".
        return WebService.forContext(patientContext, VERSION, "{PatientIndex}/TestResults/GetResults", TestResultsResponse.class)
                .addParameter("onlyFirstPage", onlyFirstPage);
    }

    public IWebService<TestResultsResponse> getEncounterTestResults(EncounterContext encounterContext, TestResultItem[] resultItems, boolean includeExternal,
                                                                   String csn, String uci, boolean onlyFirstPage) {
        // Built from the encounter context instead of a patient context, with the same
        // onlyFirstPage parameter as the patient request.
        return WebService.forContext(encounterContext, VERSION, "{PatientIndex}/TestResults/GetEncounterResults", TestResultsResponse.class)
                .addParameter("onlyFirstPage", onlyFirstPage);
    }
}
