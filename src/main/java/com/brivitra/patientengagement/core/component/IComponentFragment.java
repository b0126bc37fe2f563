package com.brivitra.patientengagement.core.component;

/**
 * A component fragment that a host tells of configuration changes and back presses.
 */
public interface IComponentFragment {
    /** Called by the host after a configuration change while the fragment was retained. */
    void onRetainedConfigurationChange();

    /** @return true when the fragment handled the back press itself. */
    boolean handleBackNavigation();
}
