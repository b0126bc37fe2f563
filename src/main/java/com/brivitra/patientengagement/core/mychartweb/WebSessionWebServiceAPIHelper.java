/*
 * Builds the web service request that either fetches a login token or requests a MyChart URL for a
 * web session. Both request methods add a view-version parameter and a language parameter to the
 * parameter list from the arguments. They return null when the user context has no user. Otherwise
 * the patient API is used when a patient context is present, and the user or NPP API when it is
 * not.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;

import java.util.ArrayList;
import java.util.List;

public class WebSessionWebServiceAPIHelper {
    private static final String GENERIC_MO_VIEW_VERSION = "GenericMOViewVersion";
    private static final String LANG_KEY = "lang";
    /**
     * Access-type codes are sent to the service exactly as written here.
     */
    private static final String LOGIN_TOKEN_ACCESS_TYPE_MOBILE = "2";
    private static final String LOGIN_TOKEN_ACCESS_TYPE_FULL_SITE = "4";
    private static final String LOGIN_TOKEN_ACCESS_TYPE_STANDARD = "7";

    static IWebService<GetLoginTokenResponse> getLoginToken(MyChartWebArgs args) {
        // Passes no selected organization and no redirect flags, so the mobile access type is
        // used.
        return getLoginToken(args, null, false, false);
    }

    static IWebService<GetLoginTokenResponse> getLoginToken(MyChartWebArgs args, PEOrganizationInfo selectedOrganizationInfo, boolean shouldFullSiteRedirect, boolean shouldStandardRedirect) {
        IWebSessionWebServiceAPI api = GeneratedWebSessionWebServiceAPI.getApi();
        List<Parameter> params = args.getParameters();
        if (params == null) {
            params = new ArrayList<>();
        }
        String genericMOViewVersion = StringUtils.isNullOrWhiteSpace("9.8.4") ? "1" : "9.8.4";
        params.add(new Parameter(GENERIC_MO_VIEW_VERSION, genericMOViewVersion));

        // With no user, no request is built and callers get null, though the version parameter has
        // already been added to params.
        IPEUser user = args.getUserContext().getUser();
        if (user == null) {
            return null;
        }
        String locale = user.getLocaleString();
        // Any locale whose lowercased text contains "mn" anywhere is replaced by a fixed locale
        // string before it is sent.
        if (locale.toLowerCase().contains("mn")) {
            locale = "zz-Epic";
        }
        params.add(new Parameter(LANG_KEY, locale));

        String loginTokenAccessType;
        // Full-site takes precedence when both flags are true; with neither flag set, the mobile
        // type is used.
        if(shouldFullSiteRedirect){
            loginTokenAccessType = LOGIN_TOKEN_ACCESS_TYPE_FULL_SITE;
        } else if(shouldStandardRedirect) {
            loginTokenAccessType = LOGIN_TOKEN_ACCESS_TYPE_STANDARD;
        } else {
            loginTokenAccessType = LOGIN_TOKEN_ACCESS_TYPE_MOBILE;
        }

        IPEOrganization organization = args.getUserContext().getOrganization();
        // Without an organization, an empty website name is sent.
        String organizationWebsiteName = organization != null ? organization.getWebsiteName() : "";
        boolean isNonCatalystOrganizationSelected = false;
        String selectedOrganizationID = "";
        // Without a selected organization, the request says no external organization is selected
        // and sends an empty ID.
        if(selectedOrganizationInfo != null) {
            isNonCatalystOrganizationSelected = selectedOrganizationInfo.isExternal();
            selectedOrganizationID = selectedOrganizationInfo.getOrganizationID();
        }

        if (args.getPatientContext() == null) {
            return api.getLoginTokenForNPP(args.getUserContext(), args.getMode(), params, loginTokenAccessType, organizationWebsiteName, isNonCatalystOrganizationSelected, selectedOrganizationID);
        } else {
            return api.getLoginTokenForPatient(args.getPatientContext(), args.getMode(), params, loginTokenAccessType, organizationWebsiteName, isNonCatalystOrganizationSelected, selectedOrganizationID);
        }
    }

    

    public static IWebService<GetMyChartUrlResponse> requestMyChartUrl(MyChartWebArgs args) {
        IWebSessionWebServiceAPI api = GeneratedWebSessionWebServiceAPI.getApi();
        IPEOrganization organization = args.getUserContext().getOrganization();
        String organizationWebsiteName = organization != null ? organization.getWebsiteName() : "";
        List<Parameter> params = args.getParameters();
        if (params == null) {
            params = new ArrayList<>();
        }
        String genericMOViewVersion = StringUtils.isNullOrWhiteSpace("9.8.4") ? "1" : "9.8.4";
        params.add(new Parameter(GENERIC_MO_VIEW_VERSION, genericMOViewVersion));

        IPEUser user = args.getUserContext().getUser();
        if(user == null) {
            return null;
        }
        String locale = user.getLocaleString();
        if (locale.toLowerCase().contains("mn")) {
            locale = "zz-Epic";
        }
        params.add(new Parameter(LANG_KEY, locale));
        // Unlike getLoginToken, this always sends the mobile access type and no
        // selected-organization details.
        if(args.getPatientContext() == null) {
            return api.requestMyChartUrlForUser(args.getUserContext(), args.getMode(), organizationWebsiteName, LOGIN_TOKEN_ACCESS_TYPE_MOBILE, params);
        } else {
            return api.requestMyChartUrlForPatient(args.getPatientContext(), args.getMode(), organizationWebsiteName, LOGIN_TOKEN_ACCESS_TYPE_MOBILE, params);
        }
    }
}
