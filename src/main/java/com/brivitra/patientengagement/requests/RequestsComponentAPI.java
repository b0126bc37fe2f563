package com.brivitra.patientengagement.requests;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The requests component's API, as the library registers it at start-up.
 */
public class RequestsComponentAPI implements IComponentAPI {
}
