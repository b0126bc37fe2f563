package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

/**
 * A web service call, set up and then run once. Setters return the service so that calls chain.
 */
public interface IWebService<T> {
    IWebService<T> setUrl(String url);

    IWebService<T> setUserAgent(String userAgent);

    IWebService<T> setAuthorization(String authorization);

    IWebService<T> addHeader(String name, String value);

    IWebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor);

    IWebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor);

    /**
     * Parameters are not sent as given; the request processor writes them as the body.
     */
    IWebService<T> addParameter(String name, Object value);

    /**
     * The listener is called on the main thread once the answer has been read.
     */
    IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> listener);

    IWebService<T> setErrorListener(OnWebServiceErrorListener listener);

    /** Sends the request in the background; the listeners are called on the main thread. */
    void run();
}
