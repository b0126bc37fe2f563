package com.brivitra.patientengagement.upcomingorders;

import com.brivitra.patientengagement.core.component.IComponentAPI;

/**
 * The upcoming orders component's API, as the library registers it at start-up.
 */
public class UpcomingOrdersComponentAPI implements IComponentAPI {
}
