package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

/**
 * The library's medications screen, for the components.
 */
public interface IMedicationsBridgingComponentAPI extends IComponentAPI {
    /**
     * Takes no context or patient, unlike the other bridging getters.
     */
    Fragment getMedicationsFragment();
}
