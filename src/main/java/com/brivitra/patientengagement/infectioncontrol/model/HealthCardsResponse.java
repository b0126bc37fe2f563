/*
 * Wraps the single JSON string of wallet health cards returned by the export service;
 * fetchHealthCards builds that service, and the getter returns the string unchanged.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlServiceProvider;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Container for wrapped vaccine or test result health cards
 */
public class HealthCardsResponse implements Serializable
{
    @SerializedName("JsonWrappedHealthCards")
    private String jsonWrappedHealthCards;

    public static WebService<HealthCardsResponse> fetchHealthCards(PatientContext context, boolean isVaccineExternal, String vaccineOrganizationId, boolean isTestResultExternal, String testResultsOrganizationId)
    {
        // Unlike the barcode fetch, no extra flag is added: the four arguments after the context
        // pass straight to getCovidWalletExport, and the unchecked cast trusts its result type.
        return (WebService<HealthCardsResponse>) InfectionControlServiceProvider.getInstance().getCovidWalletExport(context, isVaccineExternal, vaccineOrganizationId, isTestResultExternal, testResultsOrganizationId);
    }

    public String getJsonWrappedHealthCards()
    {
        return jsonWrappedHealthCards;
    }
}
