/*
 * Declares the seven infection-control web calls as factory methods, each returning a typed
 * IWebService for one endpoint. InfectionControlServiceProvider supplies the implementation and
 * returns it through getInstance.
 */
package com.brivitra.patientengagement.infectioncontrol.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.infectioncontrol.model.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.model.BarcodeImages;
import com.brivitra.patientengagement.infectioncontrol.model.HealthCardsResponse;
import com.brivitra.patientengagement.infectioncontrol.model.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.model.QueryInfoResponse;
import com.brivitra.patientengagement.infectioncontrol.model.ReconciliationResponse;
import com.brivitra.patientengagement.infectioncontrol.model.UriAction;
import com.brivitra.patientengagement.infectioncontrol.model.VaccinePdfResponse;

import java.util.List;

/**
 * Each method takes the PatientContext first. The implementation reads the patient index, the
 * user's token, locale and device ID, and the organization's website name from it.
 */
public interface InfectionControlWebServiceApi {
    /**
     * pContext is named differently from the other methods' first argument but has the same role.
     */
    IWebService<InfectionControlStatus> getCovidStatus(PatientContext pContext, String appVersion, boolean updateCachedRestrictedAccessTokenAuth);
    IWebService<Void> updateCovidDisplayOptions(PatientContext patientContext, boolean hideCovidQuickAccess);
    IWebService<VaccinePdfResponse> getCovidPdf(PatientContext patientContext, boolean isExternal, String organizationId);
    /**
     * The implementation sends reconcileVaccine under the key ReconciledVaccine.
     */
    IWebService<ReconciliationResponse> reconcileCovidVaccination(PatientContext patientContext, boolean isExternal, String organizationId, UriAction reconcileVaccine, boolean reloadCovidStatus, List<AdministeredVaccine> oldAdministeredVaccines);
    /**
     * The vaccine pair comes before the test-result pair, each as an external flag followed by an
     * organization ID.
     */
    IWebService<HealthCardsResponse> getCovidWalletExport(PatientContext patientContext, boolean isVaccineExternal, String vaccineOrganizationId, boolean isTestResultExternal, String testResultsOrganizationId);
    /**
     * Same argument order as getCovidWalletExport, with one extra leading flag.
     */
    IWebService<BarcodeImages> getCovidBarcode(PatientContext patientContext, boolean shouldGenerateBarcodes, boolean isVaccineExternal, String vaccineOrganizationId, boolean isTestResultExternal, String testResultsOrganizationId);
    IWebService<QueryInfoResponse> queryImmunizationRegistry(PatientContext patientContext, boolean dismissQueryBanner);
}
