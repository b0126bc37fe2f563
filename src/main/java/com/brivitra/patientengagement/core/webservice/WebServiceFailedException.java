/*
 * Carries a WebServiceExceptionType beside the usual message or cause, so listeners can tell
 * network, server and parsing failures apart.
 */
package com.brivitra.patientengagement.core.webservice;

/**
 * The failure of a web service, with its kind.
 */
public class WebServiceFailedException extends Exception {
    private final WebServiceExceptionType _type;

    public WebServiceFailedException(WebServiceExceptionType type, String message) {
        super(message);
        _type = type;
    }

    /**
     * Throwable(cause) makes the message the cause's toString.
     */
    public WebServiceFailedException(WebServiceExceptionType type, Throwable cause) {
        super(cause);
        _type = type;
    }

    public WebServiceExceptionType getType() {
        return _type;
    }
}
