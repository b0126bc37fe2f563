/*
 * Builds the portal's web session requests as IWebService objects for version _2019, through a
 * single shared instance returned by getApi. Each of the four public methods only picks a context
 * and a service path, then hands off to loginToken or myChartUrl, which attach the named request
 * parameters. The caller still sets the listeners and runs the returned request.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;

import java.util.List;

/**
 * The web session services as JSON calls to the portal (version _2019).
 */
class GeneratedWebSessionWebServiceAPI implements IWebSessionWebServiceAPI {
    private static final String VERSION = "_2019";
    /**
     * Holds no state, so one instance serves every caller.
     */
    private static final IWebSessionWebServiceAPI _api = new GeneratedWebSessionWebServiceAPI();

    static IWebSessionWebServiceAPI getApi() {
        return _api;
    }

    @Override
    public IWebService<GetLoginTokenResponse> getLoginTokenForNPP(UserContext userContext, String mode, List<Parameter> parameters, String accessType, String websiteName, boolean isExternalOrganization, String organizationId) {
        return loginToken(userContext, "MyChartWeb/GetLoginToken", mode, parameters, accessType, websiteName, isExternalOrganization, organizationId);
    }

    @Override
    public IWebService<GetLoginTokenResponse> getLoginTokenForPatient(PatientContext patientContext, String mode, List<Parameter> parameters, String accessType, String websiteName, boolean isExternalOrganization, String organizationId) {
        // A PatientContext is passed where loginToken expects a UserContext, so PatientContext is
        // a kind of UserContext; only the path differs from the user form, and it keeps the
        // {PatientIndex} token as written.
        return loginToken(patientContext, "{PatientIndex}/MyChartWeb/GetLoginToken", mode, parameters, accessType, websiteName, isExternalOrganization, organizationId);
    }

    @Override
    public IWebService<GetMyChartUrlResponse> requestMyChartUrlForUser(UserContext userContext, String mode, String websiteName, String accessType, List<Parameter> parameters) {
        return myChartUrl(userContext, "MyChartWeb/GetMyChartUrl", mode, websiteName, accessType, parameters);
    }

    @Override
    public IWebService<GetMyChartUrlResponse> requestMyChartUrlForPatient(PatientContext patientContext, String mode, String websiteName, String accessType, List<Parameter> parameters) {
        return myChartUrl(patientContext, "{PatientIndex}/MyChartWeb/GetMyChartUrl", mode, websiteName, accessType, parameters);
    }

    /**
     * Sends six named parameters, two more than myChartUrl: IsExternalOrganization and
     * OrganizationID. The string keys go to addParameter exactly as written, so changing one
     * changes the request that is sent.
     */
    private static IWebService<GetLoginTokenResponse> loginToken(UserContext context, String path, String mode, List<Parameter> parameters, String accessType, String websiteName, boolean isExternalOrganization, String organizationId) {
        return WebService.forContext(context, VERSION, path, GetLoginTokenResponse.class)
                .addParameter("Mode", mode)
                .addParameter("Parameters", parameters)
                .addParameter("AccessType", accessType)
                .addParameter("WebsiteName", websiteName)
                .addParameter("IsExternalOrganization", isExternalOrganization)
                .addParameter("OrganizationID", organizationId);
    }

    /**
     * Same chain as loginToken without IsExternalOrganization and OrganizationID; here Parameters
     * is added last rather than second.
     */
    private static IWebService<GetMyChartUrlResponse> myChartUrl(UserContext context, String path, String mode, String websiteName, String accessType, List<Parameter> parameters) {
        return WebService.forContext(context, VERSION, path, GetMyChartUrlResponse.class)
                .addParameter("Mode", mode)
                .addParameter("WebsiteName", websiteName)
                .addParameter("AccessType", accessType)
                .addParameter("Parameters", parameters);
    }
}
