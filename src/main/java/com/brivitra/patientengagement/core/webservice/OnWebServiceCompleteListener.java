package com.brivitra.patientengagement.core.webservice;

/**
 * Called on the main thread with the result of a web service.
 */
public interface OnWebServiceCompleteListener<T> {
    /**
     * The result is null when the service has no response processor.
     */
    void onWebServiceComplete(T result);
}
