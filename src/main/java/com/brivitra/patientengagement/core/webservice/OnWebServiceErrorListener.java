package com.brivitra.patientengagement.core.webservice;

/**
 * Called on the main thread when a web service fails.
 */
public interface OnWebServiceErrorListener {
    /**
     * getType tells network, server and parsing failures apart.
     */
    void onWebServiceError(WebServiceFailedException exception);
}
