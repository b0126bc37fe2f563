package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * The library's health summary screens, for the components.
 */
public interface IHealthSummaryBridgingComponentAPI extends IComponentAPI {
    /**
     * Needs a Context, unlike getMedicationsFragment of the medications bridge.
     */
    Fragment getHealthIssuesFragment(Context context);
}
