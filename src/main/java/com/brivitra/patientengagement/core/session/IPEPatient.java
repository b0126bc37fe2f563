package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A patient a user can see.
 */
public interface IPEPatient extends IPEPerson {
    /**
     * Contexts identify and parcel patients by the IPEPerson identifier, not by this.
     */
    String getWPRID();

    String getNickname();

    boolean hasSecurityPoint(String securityPoint);

    /** The base URL of the web services for this patient, or null to use the user's. */
    String getWebServiceUrl(UrlType urlType);

    int getColor(Context context);

    int getTextColor(Context context);

    String getNowContextId();

    void setNowContextId(String contextId);
}
