package com.brivitra.patientengagement.mydocuments;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The my documents component's API, as the library registers it at start-up.
 */
public class MyDocumentsComponentAPI implements IComponentAPI {
}
