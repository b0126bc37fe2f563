package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The format a web service sends its parameters in.
 */
public enum RequestFormat {
    /**
     * The only format; WebProcessorProvider returns the JSON processor for it.
     */
    JSON
}
