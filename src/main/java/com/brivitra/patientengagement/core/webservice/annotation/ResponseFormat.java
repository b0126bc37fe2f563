package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The format a web service answers in.
 */
public enum ResponseFormat {
    /**
     * The only format; answers are read from the JSON envelope.
     */
    JSON
}
