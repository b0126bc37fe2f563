package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of base URL web services are reached through.
 */
public enum UrlType {
    /**
     * The only kind; it keys the URLs in UrlProvider and those of users and patients.
     */
    Interconnect
}
