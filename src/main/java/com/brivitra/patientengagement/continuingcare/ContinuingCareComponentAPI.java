package com.brivitra.patientengagement.continuingcare;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The continuing care component's API, as the library registers it at start-up.
 */
public class ContinuingCareComponentAPI implements IComponentAPI {
}
