/*
 * Sends one HTTP request on a shared background pool and delivers its outcome to the listeners on
 * the main thread. Setup goes through the chainable setters, which fill the header and parameter
 * maps and pick the processors; forContext does all of that for the portal's per-user calls. run
 * hands call to the pool: call opens the connection, sets the headers, writes the body for a POST,
 * checks the status, records the organization headers and reads the body through the response
 * processor. IO errors, error statuses and a bad organization header become a
 * WebServiceFailedException, which run routes to the error listener instead of the complete
 * listener.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Handler;
import android.os.Looper;

import android.net.Uri;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A web service call over HTTP: the parameters go out through the request processor, the answer
 * comes back through the response processor, and the listeners hear of it on the main thread.
 * Organizations that could not be reached for the answer are reported in the
 * {@value #FAILED_ORGANIZATIONS_HEADER} header (a JSON list), and whether any organization link can
 * be refreshed in the {@value #REFRESHABLE_LINK_HEADER} header.
 */
public class WebService<T> implements IWebService<T> {
    static final String FAILED_ORGANIZATIONS_HEADER = "X-Epic-FailedOrganizations";
    static final String REFRESHABLE_LINK_HEADER = "X-Epic-RefreshableOrganizationLink";
    /**
     * Used for both the connect and the read timeout, so a slow server can hold a call for up to
     * 60 seconds in each phase.
     */
    private static final int TIMEOUT_MS = 60000;
    /**
     * Shared by all instances; a cached pool starts a new thread when none is idle, so concurrent
     * calls do not wait for each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final boolean _post;
    /**
     * Keeps insertion order; adding a name again keeps its first position and takes the latest
     * value.
     */
    private final Map<String, String> _headers = new LinkedHashMap<>();
    private final Map<String, Object> _parameters = new LinkedHashMap<>();
    private String _url;
    private IWebRequestProcessor _requestProcessor;
    private IWebResponseProcessor<T> _responseProcessor;
    private OnWebServiceCompleteListener<T> _completeListener;
    private OnWebServiceErrorListener _errorListener;
    /**
     * Starts empty and is replaced only when an answer carries the failed-organizations header; an
     * answer without it leaves the previous value.
     */
    private List<PEOrganizationInfo> _failedOrganizations = new ArrayList<>();
    private boolean _hasRefreshableOrganizationLink;

    /**
     * A JSON POST to one of the portal's services for a user or patient, set up the way all of
     * them are: the base URL of the patient, else the user, else the Interconnect URL, then the
     * version suffix and the path (its {PatientIndex} filled in for a patient); the user's token,
     * locale, device and the organization's website name as headers.
     */
    public static <T> WebService<T> forContext(UserContext context, String versionSuffix, String path, Class<T> responseType) {
        // POST, so the parameters go out as the JSON body.
        WebService<T> webService = new WebService<>(true);
        String baseUrl = null;
        // A plain UserContext has no patient, so only the user and global URLs are tried and no
        // {PatientIndex} is filled in.
        PatientContext patientContext = context instanceof PatientContext ? (PatientContext) context : null;
        if (patientContext != null && patientContext.getPatient() != null) {
            baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
        }
        // Blank as well as null falls through, so an empty patient or user URL never becomes the
        // base.
        if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
            baseUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
        }
        if (StringUtils.isNullOrWhiteSpace(baseUrl)) {
            baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
        }
        // Only a patient that knows its index gets it filled in; for any other the placeholder
        // stays in the path as it is.
        if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
            path = path.replace("{PatientIndex}", String.valueOf(((IPEPatientIndex) patientContext.getPatient()).getPatientIndex()));
        }
        // The suffix is joined straight onto the base and the path is appended after a slash, both
        // taken as already encoded; for base B, suffix _2019 and path 3/Education/GetTitles the
        // URL is B_2019/3/Education/GetTitles.
        webService.setUrl(new Uri.Builder().encodedPath(baseUrl + versionSuffix).appendEncodedPath(path).build().toString());
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
        // The user's token follows a fixed scheme word in the Authorization header.
        webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
        // These three go through addHeader, so any of them that is null is left out of the
        // request.
        webService.addHeader("X-Epic-Locale", context.getUser().getLocaleString());
        webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
        webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        // The patient context is passed on to the response processor; it is null for a plain user
        // context.
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseType, patientContext));
        return webService;
    }

    /**
     * @param post true to POST the parameters as the request body, false to GET the URL.
     */
    public WebService(boolean post) {
        _post = post;
    }

    @Override
    public WebService<T> setUrl(String url) {
        _url = url;
        return this;
    }

    public String getUrl() {
        return _url;
    }

    @Override
    public WebService<T> setUserAgent(String userAgent) {
        return addHeader("User-Agent", userAgent);
    }

    @Override
    public WebService<T> setAuthorization(String authorization) {
        return addHeader("Authorization", authorization);
    }

    @Override
    public WebService<T> addHeader(String name, String value) {
        // Null values are skipped rather than stored, so call never passes null to
        // setRequestProperty, and an earlier value for the same name stays.
        if (value != null) {
            _headers.put(name, value);
        }
        return this;
    }

    @Override
    public WebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor) {
        _requestProcessor = requestProcessor;
        return this;
    }

    @Override
    public WebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor) {
        _responseProcessor = responseProcessor;
        return this;
    }

    @Override
    public WebService<T> addParameter(String name, Object value) {
        // A later value for the same name replaces the earlier one and keeps the name's first
        // position.
        _parameters.put(name, value);
        return this;
    }

    @Override
    public WebService<T> setCompleteListener(OnWebServiceCompleteListener<T> listener) {
        _completeListener = listener;
        return this;
    }

    @Override
    public WebService<T> setErrorListener(OnWebServiceErrorListener listener) {
        _errorListener = listener;
        return this;
    }

    /** The organizations whose data could not be had for the last answer. */
    public List<PEOrganizationInfo> getFailedOrganizations() {
        // Holds the list from the last answer that had the header; read it from the listeners,
        // after call has filled it.
        return _failedOrganizations;
    }

    public boolean hasRefreshableOrganizationLink() {
        return _hasRefreshableOrganizationLink;
    }

    @Override
    public void run() {
        // Created on the calling thread but bound to the main looper, so the posted tasks run on
        // the main thread whatever thread called run.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this pool thread for the whole request and response.
                    final T result = call();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without a complete listener the result is dropped.
                            if (_completeListener != null) {
                                _completeListener.onWebServiceComplete(result);
                            }
                        }
                    });
                } catch (final WebServiceFailedException e) {
                    // call wraps IO errors and error statuses into this exception, so they all
                    // arrive here.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (_errorListener != null) {
                                _errorListener.onWebServiceError(e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Does the request synchronously and returns the processed body, or null when no response
     * processor is set.
     */
    private T call() throws WebServiceFailedException {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, and so becomes a
            // NetworkError.
            connection = (HttpURLConnection) new URL(_url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (Map.Entry<String, String> header : _headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Asks for the format the response processor can read.
            if (_responseProcessor != null) {
                connection.setRequestProperty("Accept", _responseProcessor.getMimeType());
            }
            if (_post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Without a request processor an empty body is still written, so the POST carries
                // zero bytes.
                byte[] body = _requestProcessor == null ? new byte[0] : _requestProcessor.getRequestBody(_parameters);
                if (_requestProcessor != null) {
                    // Content-Type is set only when a processor names the type, giving for example
                    // application/json; charset=utf-8.
                    connection.setRequestProperty("Content-Type", _requestProcessor.getMimeType() + "; charset=utf-8");
                }
                // The try block closes the stream even when the write fails, and the body is
                // finished before the status is asked for.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // For a GET this is where the request is actually sent.
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 is a NetworkError; for example 404 gives the message
            // HTTP 404 from and then the URL.
            if (status < 200 || status >= 300) {
                throw new WebServiceFailedException(WebServiceExceptionType.NetworkError, "HTTP " + status + " from " + _url);
            }
            // Read before the body, so the organization fields are set by the time the complete
            // listener runs; a bad header fails the whole call even when the body is good.
            readOrganizationHeaders(connection);
            try (InputStream in = connection.getInputStream()) {
                // The stream is closed after the processor reads it; without a processor the body
                // is left unread and the result is null.
                return _responseProcessor == null ? null : _responseProcessor.getResponse(in, connection.getHeaderFields());
            }
        } catch (IOException e) {
            // Timeouts, refused connections and stream errors all land here as NetworkError, with
            // the IOException as cause.
            throw new WebServiceFailedException(WebServiceExceptionType.NetworkError, e);
        } finally {
            // Runs on success and failure alike, so the connection is released on every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Fills the two organization fields from the answer's headers.
     */
    private void readOrganizationHeaders(HttpURLConnection connection) throws WebServiceFailedException {
        String failed = connection.getHeaderField(FAILED_ORGANIZATIONS_HEADER);
        try {
            if (failed != null) {
                // The header holds a JSON array of organizations; malformed JSON makes Gson throw
                // a runtime exception, which becomes a ResponseParsingError below.
                List<PEOrganizationInfo> organizations = GsonUtil.getGson().fromJson(failed, new TypeToken<List<PEOrganizationInfo>>() { }.getType());
                // A literal null in the header parses to null and is stored as an empty list.
                _failedOrganizations = organizations == null ? new ArrayList<PEOrganizationInfo>() : organizations;
            }
        } catch (RuntimeException e) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        }
        // parseBoolean is true only for the text true in any letter case; a missing header (null)
        // or any other text gives false.
        _hasRefreshableOrganizationLink = Boolean.parseBoolean(connection.getHeaderField(REFRESHABLE_LINK_HEADER));
    }
}
