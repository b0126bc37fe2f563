package com.brivitra.patientengagement.core.component;

/**
 * How a component host shows a fragment it is asked to launch.
 */
public enum NavigationType {
    /** Pushed over the current screen, with back returning to it. */
    DRILLDOWN,
    /** Shown as a dialog over the current screen. */
    ALERT,
    /** Started as a separate workflow. */
    NEW_WORKFLOW
}
