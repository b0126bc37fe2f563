package com.brivitra.patientengagement.shareeverywhere;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The share everywhere component's API, as the library registers it at start-up.
 */
public class ShareEverywhereComponentAPI implements IComponentAPI {
}
