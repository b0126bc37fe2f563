/*
 * Builds request objects for seven infection-control web calls, one per method of
 * InfectionControlWebServiceApi, and hands them out through one lazily created shared instance.
 * Every method follows the same path. It resolves a base URL from the patient, then the user, then
 * the app-wide URL provider, and appends a fixed suffix and an endpoint path that carries the
 * patient index. It then sets the user agent, authorization and three identifying headers from the
 * patient context, attaches JSON request and response processors typed to the method's result, and
 * adds that method's own named parameters. The configured IWebService is returned to the caller.
 */
package com.brivitra.patientengagement.infectioncontrol.webservice;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.infectioncontrol.model.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.model.BarcodeImages;
import com.brivitra.patientengagement.infectioncontrol.model.HealthCardsResponse;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.QueryInfoResponse;
import com.brivitra.patientengagement.infectioncontrol.model.ReconciliationResponse;
import com.brivitra.patientengagement.infectioncontrol.model.UriAction;
import com.brivitra.patientengagement.infectioncontrol.model.VaccinePdfResponse;

import java.util.List;

public class InfectionControlServiceProvider {
    /**
     * Shared by all callers: null until the first getInstance call, then reused on every later
     * call.
     */
    private static InfectionControlWebServiceApi instance;
    /**
     * Callers get the interface type, so they never see the private implementation class.
     */
    public static InfectionControlWebServiceApi getInstance(){
        // Construction happens only on first use; later calls skip it and return the cached
        // object.
        if (instance == null) {
            instance = new InfectionControlWebServiceImpl();
        }
        return instance;
    }

    /**
     * Holds no fields, so each method depends only on its arguments and on the global URL and
     * user-agent providers.
     */
    private static class InfectionControlWebServiceImpl implements InfectionControlWebServiceApi {
        /**
         * Requests the patient's COVID status and has the reply parsed into
         * InfectionControlStatus.
         */
        @Override
        public IWebService<InfectionControlStatus> getCovidStatus(PatientContext patientContext, String appVersion, boolean updateCachedRestrictedAccessTokenAuth){
            // A fresh service object is built per call, so the headers and parameters of one
            // request never carry over into another.
            IWebService<InfectionControlStatus> webService = new WebService<>(true);
            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            // This null check guards only the URL lookup. Later lines read the user and
            // organization from patientContext with no check, so callers need a non-null context
            // that has both.
            if(patientContext != null) {
                if(patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                // Falls back to the user's URL only when the patient gave none or a blank one. A
                // patient URL made only of spaces is treated the same as null.
                if (StringUtils.isNullOrWhiteSpace(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // Last fallback is the app-wide Interconnect URL. It is used when the context is null
            // or when neither the patient nor the user supplied a non-blank value.
            baseUrl = StringUtils.isNullOrWhiteSpace(baseUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : baseUrl;
            String path = "{PatientIndex}/InfectionControl/GetCovidStatus";
            // The suffix is concatenated straight onto the base string with no separator, and this
            // suffix differs from the one the other six methods use. Uri.Builder takes the whole
            // base as an already-encoded path, so whatever text it holds comes back unchanged from
            // build().toString().
            urlBuilder.encodedPath(baseUrl + "_2020");

            // The placeholder is replaced only when the patient implements IPEPatientIndex;
            // otherwise the literal {PatientIndex} text stays in the path. The + "" turns the
            // index into a string.
            if(patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");

            }
            // Because the base now ends in the suffix rather than a slash, appendEncodedPath
            // inserts one. Example: base B and patient index 3 give
            // B_2020/3/InfectionControl/GetCovidStatus.
            urlBuilder.appendEncodedPath(path);
            webService.setUrl(urlBuilder.build().toString());
            // The user agent comes from a global provider, not from the patient context, so it is
            // the same for every patient.
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // The authorization value is a fixed scheme word, one space, then the user's token of
            // that type, read at build time.
            webService.setAuthorization("MyChart" + " " + patientContext.getUser().getToken(TokenType.MyChart));
            // The three headers carry the user's locale, the user's device ID and the
            // organization's website name. All are read from the context each time a request is
            // built.
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor gets the result class, so the JSON body is parsed into that
            // type. It also receives the patient context.
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, InfectionControlStatus.class, patientContext));

            // appVersion is sent under the key Platform. The key string, not the Java argument
            // name, is what reaches the request, so renaming the key changes what is sent.
            webService.addParameter("Platform", appVersion);
            // The boolean argument is sent under the key LoadExternal.
            webService.addParameter("LoadExternal", updateCachedRestrictedAccessTokenAuth);

            return webService;
        }

        /**
         * Sends the quick-access display choice. The response processor is typed Void, so no
         * result object is expected back.
         */
        @Override
        public IWebService<Void> updateCovidDisplayOptions(PatientContext patientContext, boolean hideCovidQuickAccess){
            IWebService<Void> webService = new WebService<>(true);
            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patientContext != null) {
                if(patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // Same three-step base URL resolution as getCovidStatus; the six methods after it
            // repeat it unchanged.
            baseUrl = StringUtils.isNullOrWhiteSpace(baseUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : baseUrl;
            String path = "{PatientIndex}/InfectionControl/UpdateCovidDisplayOptions";


            // Apart from the endpoint path, this suffix is where this request differs from the
            // status call. All methods after getCovidStatus share it.
            urlBuilder.encodedPath(baseUrl + "_2021");
            if(patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
            }
            urlBuilder.appendEncodedPath(path);
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart" + " " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, Void.class, patientContext));

            // The only request parameter, sent under the key HideCovidQuickAccess.
            webService.addParameter("HideCovidQuickAccess", hideCovidQuickAccess);
            return webService;
        }

        /**
         * Requests a vaccine PDF response. The two arguments are passed straight through as
         * request parameters, with no checks here.
         */
        @Override
        public IWebService<VaccinePdfResponse> getCovidPdf(PatientContext patientContext, boolean isExternal, String organizationId) {
            IWebService<VaccinePdfResponse> webService = new WebService<>(true);
            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patientContext != null) {
                if(patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            baseUrl = StringUtils.isNullOrWhiteSpace(baseUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : baseUrl;
            // With base B and patient index 3 this becomes B_2021/3/InfectionControl/GetCovidPDF.
            String path = "{PatientIndex}/InfectionControl/GetCovidPDF";


            urlBuilder.encodedPath(baseUrl + "_2021");
            if(patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
            }
            urlBuilder.appendEncodedPath(path);
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart" + " " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, VaccinePdfResponse.class, patientContext));

            // Key names are case-sensitive text. OrganizationID here must be spelled the same way
            // in reconcileCovidVaccination for the two calls to send matching keys.
            webService.addParameter("IsExternal", isExternal);
            webService.addParameter("OrganizationID", organizationId);
            return webService;
        }

        /**
         * Sends the most parameters of any call: the organization pair used by getCovidPdf, plus
         * the reconciled vaccine action, a reload flag and the caller's earlier list of
         * administered vaccines.
         */
        @Override
        public IWebService<ReconciliationResponse> reconcileCovidVaccination(PatientContext patientContext, boolean isExternal, String organizationId, UriAction reconciledVaccine, boolean reloadCovidStatus, List<AdministeredVaccine> oldAdministeredVaccines) {
            IWebService<ReconciliationResponse> webService = new WebService<>(true);
            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patientContext != null) {
                if(patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            baseUrl = StringUtils.isNullOrWhiteSpace(baseUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : baseUrl;
            String path = "{PatientIndex}/InfectionControl/ReconcileCovidVaccination";


            urlBuilder.encodedPath(baseUrl + "_2021");
            if(patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
            }
            urlBuilder.appendEncodedPath(path);
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart" + " " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ReconciliationResponse.class, patientContext));

            // The first two keys repeat getCovidPdf's, so both calls identify the organization the
            // same way.
            webService.addParameter("IsExternal", isExternal);
            webService.addParameter("OrganizationID", organizationId);
            webService.addParameter("ReconciledVaccine", reconciledVaccine);
            webService.addParameter("ReloadCovidStatus", reloadCovidStatus);
            // The whole earlier list goes in as one parameter value, not as one entry per vaccine.
            webService.addParameter("OldAdministeredVaccines", oldAdministeredVaccines);
            return webService;
        }

        /**
         * Wallet export takes separate external-flag and organization-ID pairs for vaccines and
         * for test results, so each record type carries its own organization ID.
         */
        @Override
        public IWebService<HealthCardsResponse> getCovidWalletExport(PatientContext patientContext, boolean isVaccineExternal, String vaccineOrganizationId, boolean isTestResultExternal, String testResultsOrganizationId) {
            IWebService<HealthCardsResponse> webService = new WebService<>(true);
            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patientContext != null) {
                if(patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            baseUrl = StringUtils.isNullOrWhiteSpace(baseUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : baseUrl;
            String path = "{PatientIndex}/InfectionControl/GetCovidWalletExport";


            urlBuilder.encodedPath(baseUrl + "_2021");
            if(patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
            }
            urlBuilder.appendEncodedPath(path);
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart" + " " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, HealthCardsResponse.class, patientContext));

            // getCovidBarcode reuses these four key names in the same order and adds
            // ShouldGenerateBarcodes ahead of them.
            webService.addParameter("IsVaccineExternal", isVaccineExternal);
            webService.addParameter("VaccineOrganizationID", vaccineOrganizationId);
            webService.addParameter("IsTestResultExternal", isTestResultExternal);
            webService.addParameter("TestResultsOrganizationID", testResultsOrganizationId);

            return webService;
        }

        /**
         * Parses the reply into BarcodeImages. The first boolean is sent as
         * ShouldGenerateBarcodes, and the remaining four arguments mirror getCovidWalletExport.
         */
        @Override
        public IWebService<BarcodeImages> getCovidBarcode(PatientContext patientContext, boolean shouldGenerateBarcodes, boolean isVaccineExternal, String vaccineOrganizationId, boolean isTestResultExternal, String testResultsOrganizationId) {
            IWebService<BarcodeImages> webService = new WebService<>(true);
            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patientContext != null) {
                if(patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            baseUrl = StringUtils.isNullOrWhiteSpace(baseUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : baseUrl;
            String path = "{PatientIndex}/InfectionControl/GetCovidBarcode";


            urlBuilder.encodedPath(baseUrl + "_2021");
            if(patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
            }
            urlBuilder.appendEncodedPath(path);
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart" + " " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, BarcodeImages.class, patientContext));

            // The extra flag is the only parameter that sets this request apart from the wallet
            // export request besides the endpoint and result type.
            webService.addParameter("ShouldGenerateBarcodes", shouldGenerateBarcodes);
            webService.addParameter("IsVaccineExternal", isVaccineExternal);
            webService.addParameter("VaccineOrganizationID", vaccineOrganizationId);
            webService.addParameter("IsTestResultExternal", isTestResultExternal);
            webService.addParameter("TestResultsOrganizationID", testResultsOrganizationId);
            return webService;
        }

        /**
         * Returns a request typed to QueryInfoResponse. Its one parameter is dismissQueryBanner.
         */
        @Override
        public IWebService<QueryInfoResponse> queryImmunizationRegistry(PatientContext patientContext, boolean dismissQueryBanner){
            IWebService<QueryInfoResponse> webService = new WebService<>(true);
            Uri.Builder urlBuilder = new Uri.Builder();
            String baseUrl = null;
            if (patientContext != null) {
                if(patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrWhiteSpace(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            baseUrl = StringUtils.isNullOrWhiteSpace(baseUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : baseUrl;
            String path = "{PatientIndex}/InfectionControl/QueryImmunizationRegistry";


            urlBuilder.encodedPath(baseUrl + "_2021");
            if(patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
            }
            urlBuilder.appendEncodedPath(path);
            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            webService.setAuthorization("MyChart" + " " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, QueryInfoResponse.class, patientContext));

            // Sent under the key DismissQueryBanner; no other parameters are added for this
            // endpoint.
            webService.addParameter("DismissQueryBanner", dismissQueryBanner);
            return webService;
        }
    }
}
