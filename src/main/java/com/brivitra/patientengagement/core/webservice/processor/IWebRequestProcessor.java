package com.brivitra.patientengagement.core.webservice.processor;

import java.util.Map;

/**
 * Writes a web service's parameters as the request body.
 */
public interface IWebRequestProcessor {
    /**
     * These bytes are sent as they are, and the MIME type is sent with "; charset=utf-8" added.
     */
    byte[] getRequestBody(Map<String, Object> parameters);

    String getMimeType();
}
