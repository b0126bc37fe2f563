package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A signed-in user.
 */
public interface IPEUser {
    /**
     * Contexts compare, parcel and look up users by this identifier. ContextProvider keys a user's
     * patients and encounters by it.
     */
    String getIdentifier();

    String getUsername();

    String getNickname(Context context, boolean formal);

    String getLocaleString();

    String getDeviceID();

    boolean hasSecurityPoint(String securityPoint);

    /** True once the user's session has timed out. */
    boolean isTimeout();

    /** The base URL of the web services for this user, or null to use the organization's. */
    String getWebServiceUrl(UrlType urlType);

    String getToken(TokenType tokenType);
}
