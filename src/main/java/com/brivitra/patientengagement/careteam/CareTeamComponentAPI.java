package com.brivitra.patientengagement.careteam;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The the care team component's API, as the library registers it at start-up.
 */
public class CareTeamComponentAPI implements IComponentAPI {
}
