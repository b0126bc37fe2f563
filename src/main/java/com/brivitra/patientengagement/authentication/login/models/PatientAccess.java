package com.brivitra.patientengagement.authentication.login.models;

/**
 * A patient the signed-in user may see, as the authentication component loads it.
 */
public class PatientAccess {
}
