package com.brivitra.patientengagement.core.model;

import androidx.lifecycle.ViewModel;

/**
 * A view model that loads its data, and tells where the load stands.
 */
public abstract class LiveModel extends ViewModel {

    /**
     * LOADING while a load runs, then SUCCESS or FAILURE.
     */
    public enum LoadingStatus {
        LOADING,
        SUCCESS,
        FAILURE
    }

    /** Null until the first load starts. */
    public LoadingStatus _loadingStatus;
}
