package com.brivitra.patientengagement.happeningsoon;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The happening soon component's API, as the library registers it at start-up.
 */
public class HappeningSoonComponentAPI implements IComponentAPI {
}
