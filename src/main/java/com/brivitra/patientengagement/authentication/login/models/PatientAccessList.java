/*
 * Names a list of PatientAccess entries as its own type.
 */
package com.brivitra.patientengagement.authentication.login.models;

import java.util.ArrayList;

public class PatientAccessList extends ArrayList<PatientAccess> {
}
