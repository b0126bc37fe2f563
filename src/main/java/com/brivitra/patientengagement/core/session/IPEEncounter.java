package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A hospital encounter of a patient.
 */
public interface IPEEncounter {
    /** The encounter's CSN. */
    String getIdentifier();

    /**
     * Contexts match and parcel encounters by getIdentifier, not by this.
     */
    String getUniversalIdentifier();

    String getWebServiceUrl(UrlType urlType);
}
