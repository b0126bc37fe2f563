package com.brivitra.patientengagement.authentication.login.utilities;

/**
 * The logout page of the identity provider a federated (single sign-on) login came through, to
 * open at logout.
 */
public class SamlSessionManager {
    /**
     * The URL is held statically, so it is shared across the process and lost when the process
     * ends.
     */
    private static String externalLogoutUrl;

    private SamlSessionManager() {
    }

    /** Forgets the identity provider's logout page (the login was not federated). */
    public static void clearExternalLogoutUrl() {
        externalLogoutUrl = null;
    }
}
