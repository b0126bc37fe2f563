package com.brivitra.patientengagement.core.session;

/**
 * A patient that knows its position in the user's list of patients (0 is the user themself).
 */
public interface IPEPatientIndex {
    /**
     * PatientContext.isPatientProxy trusts this index over the patient's place in the list.
     */
    int getPatientIndex();
}
