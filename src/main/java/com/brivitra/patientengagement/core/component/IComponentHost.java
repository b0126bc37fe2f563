package com.brivitra.patientengagement.core.component;

import android.content.Intent;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * The activity (or fragment) that shows component fragments and the screens they launch.
 */
public interface IComponentHost {
    void launchComponentFragment(Fragment fragment, NavigationType navigationType);

    /**
     * Each pair holds a view and its transition name, for an animated change of screen.
     */
    void launchComponentFragment(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements);

    void closeComponentFragment(int resultCode);

    /** Closes with a result that carries data for the screen that started the host. */
    default void closeComponentFragment(int resultCode, Intent data) {
        // Unless a host overrides this, the data is dropped and only the result code is passed on.
        closeComponentFragment(resultCode);
    }

    void setComponentTitle(String title);

    /** @return true when the host dealt with the failure (e.g. by showing it). */
    boolean handleWebServiceTaskFailed(WebServiceFailedException exception);

    /** Like handleWebServiceTaskFailed, and closes the fragment afterwards. */
    boolean handleWebServiceTaskFailedAndClose(WebServiceFailedException exception);

    void setAllowPopUpInterruptions(boolean allow);

    /** Whether pop-ups (alerts the app raises by itself) may show now. */
    default boolean allowPopUpInterruptions() {
        // By default pop-ups are always allowed, whatever setAllowPopUpInterruptions was told.
        // Hosts that hold pop-ups back must override this and triggerPopUpInterruptions.
        return true;
    }

    /** Shows the pop-ups that were held back while they were not allowed. */
    default void triggerPopUpInterruptions() {
    }

    /**
     * These defaults do nothing, which suits hosts without a toolbar.
     */
    default void setToolBarVisibility(boolean visible) {
    }

    default void setToolBarExpanded(boolean expanded) {
    }
}
