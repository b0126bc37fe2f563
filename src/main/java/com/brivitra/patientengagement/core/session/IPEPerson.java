package com.brivitra.patientengagement.core.session;

/**
 * A person the signed-in user can act for.
 */
public interface IPEPerson {
    /**
     * This is the key for patient lookups in ContextProvider and for patient equality in contexts.
     */
    String getIdentifier();
}
