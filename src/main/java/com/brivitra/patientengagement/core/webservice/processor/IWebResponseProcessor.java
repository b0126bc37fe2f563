/*
 * Turns the body stream and headers of a successful answer into the result that WebService hands
 * to its complete listener.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Reads a web service's answer into its response type.
 */
public interface IWebResponseProcessor<T> {
    void setResponseType(Class<T> type);

    T getResponse(InputStream responseStream, Map<String, List<String>> headers) throws WebServiceFailedException;

    /**
     * WebService sends this as the Accept header.
     */
    String getMimeType();
}
