/*
 * Hands out the processors that WebService uses to write the parameters and to read the answer.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.processor.BedsideJsonResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The request and response processors for each format.
 */
public class WebProcessorProvider {
    /**
     * Serializes the whole parameter map as one JSON object in UTF-8; WebService adds the charset
     * to this MIME type for the Content-Type header.
     */
    private static final IWebRequestProcessor JSON_REQUEST = new IWebRequestProcessor() {
        @Override
        public byte[] getRequestBody(Map<String, Object> parameters) {
            return GsonUtil.getGson().toJson(parameters).getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public String getMimeType() {
            return "application/json";
        }
    };

    private WebProcessorProvider() {
    }

    /**
     * Returns the one shared JSON processor whatever the format; it keeps no state between calls.
     */
    public static IWebRequestProcessor getRequestProcessor(RequestFormat format) {
        return JSON_REQUEST;
    }

    /** JSON answers come in the portal's envelope ({"Response": ..., "ErrorMessage": ...}). */
    public static <T> IWebResponseProcessor<T> getResponseProcessor(ResponseFormat format, Class<T> type, PatientContext context) {
        // Builds a new envelope processor bound to the response type on each call.
        return new BedsideJsonResponseProcessor<>(type);
    }
}
