package com.brivitra.patientengagement.medications;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The medications component's API, as the library registers it at start-up.
 */
public class MedicationsComponentAPI implements IComponentAPI {
}
