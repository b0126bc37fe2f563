package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of token a user holds for web service authorization.
 */
public enum TokenType {
    /**
     * The only kind; its token follows the scheme word in the Authorization header.
     */
    MyChart
}
