package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

import java.util.List;

/**
 * The portal services that give web pages to the app's web views: a one-time login token, or a
 * page URL within the session already set up. Each has a user (no patient) and a patient form.
 */
interface IWebSessionWebServiceAPI {
    /**
     * User form, with no patient; the external organization flag and ID go only with login tokens.
     */
    IWebService<GetLoginTokenResponse> getLoginTokenForNPP(UserContext userContext, String mode, List<Parameter> parameters, String accessType, String websiteName, boolean isExternalOrganization, String organizationId);

    /**
     * Patient form of the same login token call.
     */
    IWebService<GetLoginTokenResponse> getLoginTokenForPatient(PatientContext patientContext, String mode, List<Parameter> parameters, String accessType, String websiteName, boolean isExternalOrganization, String organizationId);

    /**
     * Argument order differs from the login token calls: websiteName comes before accessType, and
     * parameters come last.
     */
    IWebService<GetMyChartUrlResponse> requestMyChartUrlForUser(UserContext userContext, String mode, String websiteName, String accessType, List<Parameter> parameters);

    IWebService<GetMyChartUrlResponse> requestMyChartUrlForPatient(PatientContext patientContext, String mode, String websiteName, String accessType, List<Parameter> parameters);
}
