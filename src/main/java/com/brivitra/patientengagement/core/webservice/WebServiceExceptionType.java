package com.brivitra.patientengagement.core.webservice;

/**
 * Why a web service failed.
 */
public enum WebServiceExceptionType {
    /** The server could not be reached, or answered with an HTTP error status. */
    NetworkError,
    /** The server reported an error in its answer. */
    WebServerError,
    /** The answer could not be read. */
    ResponseParsingError
}
