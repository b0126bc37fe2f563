package com.brivitra.patientengagement.core.component;

/**
 * Whether a component may be used for a context, and if not, why.
 */
public enum ComponentAccessResult {
    /**
     * Only ACCESS_ALLOWED lets the component be used; the other values give the reason it may not.
     */
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE
}
