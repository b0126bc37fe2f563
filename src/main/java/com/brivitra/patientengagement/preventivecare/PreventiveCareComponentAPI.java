package com.brivitra.patientengagement.preventivecare;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The preventive care component's API, as the library registers it at start-up.
 */
public class PreventiveCareComponentAPI implements IComponentAPI {
}
