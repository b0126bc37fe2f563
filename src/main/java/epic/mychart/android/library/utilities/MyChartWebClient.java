/*
 * Performs the client's HTTP calls and records each outcome in the one HttpResponse an instance
 * holds, which callers read through getResult once a request method returns. Service URLs are
 * built from a base URL, a namespace, an optional set index and slash-joined arguments. GETs and
 * POSTs then open a connection with timeouts, an optional custom SSL socket factory and standard
 * headers, and hand it to the response object to read. The login path posts credentials, turns the
 * parsed reply into a LoginResult, fills the app session with the user, ticket and feature flags,
 * and then loads custom strings. loadPatientAccesses needs a current user already in the session.
 * Several steps call reset on the shared response before reusing it, so callers see the body set
 * last.
 */
package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.customobjects.SslSocketFactoryProvider;
import epic.mychart.android.library.custominterfaces.StreamWriter;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.AuthRequest;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeviceAuthRequest;
import epic.mychart.android.library.general.PasswordAuthRequest;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.general.ThemeLoader;
import epic.mychart.android.library.general.TokenAuthRequest;
import epic.mychart.android.library.personalize.PersonalizeManager;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.SpringboardCache;
import epic.mychart.android.library.idletimer.IdleTimer;
import epic.mychart.android.library.timers.SessionTimer;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * State is carried in serviceResult from one call to the next, so a second request on the same
 * client writes over or adds to the first one's result unless a reset happens in between.
 */
public final class MyChartWebClient {
    /**
     * The single response object that the request, parse, login and image methods write to.
     * Because the field is final, its contents change between calls but the reference never does.
     */
    private final HttpResponse serviceResult;

    /**
     * Stores the caller's name as the response's method before any request runs.
     */
    public MyChartWebClient(String callingMethod) {
        HttpResponse httpResponse = new HttpResponse();
        this.serviceResult = httpResponse;
        httpResponse.setMethod(callingMethod);
    }

    /**
     * Passes -1 as the timeout, which executeGet turns into the 30 second default.
     */
    private void fetchFromUrl(String httpUrl) {
        fetchFromUrl(httpUrl, -1);
    }

    /**
     * Maps a failed transport to a login result, checking the security error first. For example,
     * status 429 gives ServerOverload, while status 500 with no security error gives
     * LoginServerError.
     */
    private AuthenticationService.LoginResult getLoginFailureResult() {
        if (this.serviceResult.hasSecurityError()) {
            return AuthenticationService.LoginResult.SecurityException;
        }
        return this.serviceResult.getStatusCode() == 429 ? AuthenticationService.LoginResult.ServerOverload : AuthenticationService.LoginResult.LoginServerError;
    }

    /**
     * Returns true once the current time is past the stored expiry. A missing expiry reads as 0,
     * the epoch, so a phonebook that was never cached always counts as expired.
     */
    private boolean isPhonebookCacheExpired() {
        PreferenceStore.getStore("Preference_Phonebook_URL");
        long expiryTime = PreferenceStore.get("Preference_Phonebook_Inst", 0L);
        return new Date().after(new Date(expiryTime));
    }

    /**
     * Expects the response body to already be a ServiceResponse. It copies the report address and
     * the connection test timeout from it into preferences.
     */
    private void saveReportSettings() {
        String reportAddress;
        HashMap settings = ((ServiceResponse) this.serviceResult.getResponseBody()).getValues();
        if (settings.containsKey("ReportAddress")) {
            reportAddress = (String) settings.get("ReportAddress");
        } else {
            reportAddress = "";
        }
        // A blank or absent address is replaced by the built-in default report address.
        String savedReportAddress = StringUtils.isNullOrWhiteSpace(reportAddress) ? "https://directory1.acme.example/mychart/web/Report" : reportAddress;
        int timeout = -1;
        boolean hasTimeout = settings.containsKey("ConnectionTestTimeout");
        // A non-numeric value makes parseInt throw; the exception is swallowed and the timeout
        // stays -1. So "abc" and "-1" both end up as 500, while "0" is kept as 0.
        if (hasTimeout) {
            try {
                timeout = Integer.parseInt((String) settings.get("ConnectionTestTimeout"));
            } catch (Exception ignored) {
            }
        }
        // Missing or unparsable timeouts fall back to 500
        if (timeout == -1) {
            timeout = 500;
        }
        PreferenceStore.put("Preference_Report_Address", savedReportAddress);
        PreferenceStore.put("ConnectionTestTimeout", timeout);
    }

    /**
     * With fhir false this goes to the token request path, with no JSON device request and no
     * token renewal.
     */
    public final void authenticate(String username, String password, String orgId, boolean fhir, String attUsername, boolean loadedFromUrl) {
        authenticateWithOptions(username, password, orgId, fhir, attUsername, loadedFromUrl, false, false);
    }

    /**
     * The outcome is always left in the response body as a LoginResult. Success is set only at the
     * end of completeLogin; every early return sets a failure or special result instead.
     */
    public final void authenticateWithOptions(String username, String password, String orgId, boolean fhir, String attUsername, boolean loadedFromUrl, boolean useJson, boolean renewToken) {
        String requestXml;
        URL serviceUrl;
        try {
            AuthRequest authRequest;
            CustomAsyncTask.Namespace namespace;
            String function;
            // fhir wins over useJson. The fhir path posts a password request in the 2010
            // namespace, useJson a device request in 2015, and everything else a token request in
            // 2016 that carries the renew flag.
            if (fhir) {
                authRequest = new PasswordAuthRequest(username, password, orgId);
                namespace = CustomAsyncTask.Namespace.MyChart_2010_Service;
                function = "authenticate";
            } else if (useJson) {
                authRequest = new DeviceAuthRequest(username, password, orgId);
                namespace = CustomAsyncTask.Namespace.MyChart_2015_Service;
                function = "auth/device/authenticate";
            } else {
                authRequest = new TokenAuthRequest(username, password, orgId, renewToken);
                namespace = CustomAsyncTask.Namespace.MyChart_2016_Service;
                function = "token/authenticate";
            }
            // Any exception while building the request body or URL becomes LoginServerError with
            // the exception attached, and nothing is posted.
            requestXml = authRequest.toXml(namespace);
            serviceUrl = buildServiceUrl(function, -1, null, namespace);
        } catch (Exception e) {
            this.serviceResult.setResponseBody(AuthenticationService.LoginResult.LoginServerError);
            this.serviceResult.setException(e);
            return;
        }
        // The website name is stored before the post and stored again at the end, because
        // AppSession.clear runs in between.
        AppSession.put("keep_websitename", orgId);
        // Posts with the default headers only, without any authorization header, using the 30
        // second timeout.
        postRequest(serviceUrl, requestXml, false, null);
        // A failed transport is mapped to SecurityException, ServerOverload or LoginServerError by
        // getLoginFailureResult.
        if (!this.serviceResult.isSuccessful()) {
            this.serviceResult.setResponseBody(getLoginFailureResult());
            return;
        }
        String content = this.serviceResult.getContent();
        if (StringUtils.isNullOrWhiteSpace(content)) {
            this.serviceResult.setResponseBody(AuthenticationService.LoginResult.LoginServerError);
            return;
        }
        // A reply that cannot be parsed under the AuthenticateResponse root tag yields null, which
        // is reported as LoginServerError.
        AuthenticateResponse authenticateResponse = XmlParserUtil.parse(content, "AuthenticateResponse", AuthenticateResponse.class);
        if (authenticateResponse == null) {
            this.serviceResult.setResponseBody(AuthenticationService.LoginResult.LoginServerError);
            return;
        }
        // The first RedirectToHome stores the server's home URL and retries once with
        // loadedFromUrl true. If the retry also answers RedirectToHome, the condition is false and
        // the next check returns RedirectToHome as the result, so the recursion is at most one
        // level deep.
        if (authenticateResponse.getLoginResult() == AuthenticationService.LoginResult.RedirectToHome && !loadedFromUrl) {
            MyChartManager.setRedirectToHomeUrl(authenticateResponse.getHomeUrl());
            authenticateWithOptions(username, password, orgId, fhir, attUsername, true, useJson, renewToken);
            return;
        }
        // Results other than Success and PasswordExpired end here. Failed is refined into a
        // max-attempts or reset-specific result; any other result is passed through unchanged.
        if (authenticateResponse.getLoginResult() != AuthenticationService.LoginResult.Success && authenticateResponse.getLoginResult() != AuthenticationService.LoginResult.PasswordExpired) {
            if (authenticateResponse.getLoginResult() != AuthenticationService.LoginResult.Failed) {
                this.serviceResult.setResponseBody(authenticateResponse.getLoginResult());
                return;
            }
            WebServer organization = MyChartManager.getOrganization();
            // When the attempt limit is exceeded, the result depends only on whether the current
            // organization has a password recovery URL.
            if (authenticateResponse.isMaxAttemptsExceeded()) {
                if (StringUtils.isNullOrWhiteSpace(organization.getPasswordRecoveryUrl())) {
                    this.serviceResult.setResponseBody(AuthenticationService.LoginResult.MaxAttemptsExceededCannotResetPassword);
                    return;
                } else {
                    this.serviceResult.setResponseBody(AuthenticationService.LoginResult.MaxAttemptsExceededCanResetPassword);
                    return;
                }
            }
            // If a password reset is possible, plain Failed is returned; otherwise the result is
            // IncorrectPasswordCannotResetPassword.
            if (!authenticateResponse.cannotResetPassword()) {
                this.serviceResult.setResponseBody(authenticateResponse.getLoginResult());
                return;
            } else {
                this.serviceResult.setResponseBody(AuthenticationService.LoginResult.IncorrectPasswordCannotResetPassword);
                return;
            }
        }
        // PasswordExpired goes on to a full login only when the 2017 feature mask contains the
        // PASSWORD_SERVICES bit. Without that bit, PasswordExpired is returned and no session is
        // set up.
        if (authenticateResponse.getLoginResult() == AuthenticationService.LoginResult.PasswordExpired && (authenticateResponse.getFeatures2017() & AuthenticateResponse.Available2017Features.PASSWORD_SERVICES.getValue()) != AuthenticateResponse.Available2017Features.PASSWORD_SERVICES.getValue()) {
            this.serviceResult.setResponseBody(authenticateResponse.getLoginResult());
            return;
        }
        // A read-only server is rejected even after a successful authentication.
        if (authenticateResponse.isReadOnlyServer()) {
            this.serviceResult.setResponseBody(AuthenticationService.LoginResult.ReadOnlyServer);
            return;
        }
        // After a redirect retry, the home URL was already set before the retry, so it is not
        // overwritten here.
        if (!loadedFromUrl) {
            MyChartManager.setRedirectToHomeUrl(authenticateResponse.getHomeUrl());
        }
        authenticateResponse.initialize();
        // Clearing drops any earlier session data before the new user, audit log and flags are
        // stored, and the expired flag is reset so later tasks do not treat the new session as
        // expired.
        AppSession.clear();
        CustomAsyncTask.sessionExpired = false;
        AppSession.put("keep_user", (Object) authenticateResponse);
        AppSession.put("keep_auditLog", new AuditLog());
        // On token renewal, the username returned by the server is preferred when it is not blank;
        // otherwise the typed username is kept.
        if (renewToken && !StringUtils.isNullOrWhiteSpace(authenticateResponse.getUsername())) {
            AppSession.put("keep_sPatientUsername", authenticateResponse.getUsername());
        } else {
            AppSession.put("keep_sPatientUsername", username);
        }
        // True only for the token path, that is, when neither fhir nor useJson was chosen.
        AppSession.put("keep_userloggedinwithsaml", Boolean.valueOf(!fhir && !useJson));
        if (AppSession.isRememberLoginEnabled()) {
            WebServer.rememberLogin(attUsername);
        }
        AppSession.put("keep_communityconsentstatus", authenticateResponse.getCommunityConsentStatus());
        AppSession.put("keep_websitename", orgId);
        // attUsername is passed on as the path under which completeLogin stores the custom strings
        // it downloads.
        completeLogin(authenticateResponse, attUsername);
    }

    /**
     * Runs a GET with auth headers and then parses a single object. If the request failed or
     * returned blank content, the response body is left as it was.
     */
    public final <T extends XmlParsable> void requestAndParse(String functionName, String[] arguments, Class<T> objectToParse, String xmlRootTag, int setIndex, CustomAsyncTask.Namespace namespace) {
        requestService(functionName, setIndex, arguments, namespace);
        parseResponse(objectToParse, xmlRootTag);
    }

    /**
     * Parsing happens only for a successful response with non-blank content. A parse that yields
     * null still overwrites the body.
     */
    private <T extends XmlParsable> void parseResponse(Class<T> objectToParse, String xmlRootTag) {
        String content = this.serviceResult.getContent();
        if (this.serviceResult.isSuccessful() && !StringUtils.isNullOrWhiteSpace(content)) {
            this.serviceResult.setResponseBody(XmlParserUtil.parse(content, xmlRootTag, objectToParse));
        }
    }

    /**
     * Same as requestAndParse but parses a list. Note the argument order differs: namespace comes
     * before setIndex here.
     */
    public final <T extends XmlParsable> void requestAndParseWithNamespace(String functionName, String[] arguments, Class<T> objectToParse, String xmlRootTag, CustomAsyncTask.Namespace namespace, int setIndex) {
        requestService(functionName, setIndex, arguments, namespace);
        String content = this.serviceResult.getContent();
        if (!StringUtils.isNullOrWhiteSpace(content) && this.serviceResult.isSuccessful()) {
            this.serviceResult.setResponseBody(XmlParserUtil.parseList(content, xmlRootTag, objectToParse));
        }
    }

    /**
     * Stores the flag as the response's handled state; nothing in this class reads it back.
     */
    public void setCachingEnabled(boolean cache) {
        this.serviceResult.setHandled(cache);
    }

    /**
     * Posts the XML with auth headers to the default web-service base URL.
     */
    final void sendRequest(String functionName, String xml, int setIndex, CustomAsyncTask.Namespace namespace) {
        postToService(functionName, xml, null, setIndex, namespace);
    }

    /**
     * When a locale is set, the 2011 namespace is used with the locale tag as the only argument,
     * which becomes a trailing path segment; for example, tag fr-FR appends /fr-FR. Otherwise the
     * 2010 namespace is used with no arguments.
     */
    void loadCustomStrings(String path) {
        CustomAsyncTask.Namespace namespace = CustomAsyncTask.Namespace.MyChart_2010_Service;
        String[] arguments = null;
        if (LocaleUtil.isLocaleSet()) {
            namespace = CustomAsyncTask.Namespace.MyChart_2011_Service;
            arguments = new String[]{LocaleUtil.getLocaleTag()};
        }
        storeCustomStrings("customStrings", path, namespace, arguments);
    }

    /**
     * Starts a first decode attempt with no earlier image result.
     */
    final void loadImage(String path, int width, int height) {
        loadImageWithCallback(path, width, height, null);
    }

    /**
     * Builds the list of patients this user may act for, numbers them, and publishes them to the
     * session and the shared context. Success or a login failure result is left in the response
     * body, with a marker string as content.
     */
    public final void loadPatientAccesses() {
        int defaultUserIndex;
        ArrayList patientAccesses = new ArrayList();
        AuthenticateResponse currentUser = AppSession.getCurrentUser();
        // With no current user, the content is set to NULLACCESS and the result to
        // LoginServerError, and nothing is published.
        if (currentUser == null) {
            this.serviceResult.setContent("NULLACCESS", true);
            this.serviceResult.setResponseBody(AuthenticationService.LoginResult.LoginServerError);
            return;
        }
        // A patient user is added first, so the user's own record gets index 0.
        if (currentUser.isPatient()) {
            patientAccesses.add(new PatientAccess(currentUser));
        }
        // Only proxy users fetch further accesses. The reset keeps content left from login from
        // being read as this reply.
        if (currentUser.getAccessTypes().contains("PROXYACCESS")) {
            this.serviceResult.reset();
            requestServiceSimple("patientAccesses", -1, CustomAsyncTask.Namespace.MyChart_2010_Service);
            if (!this.serviceResult.isSuccessful()) {
                this.serviceResult.setResponseBody(getLoginFailureResult());
                return;
            }
            String content = this.serviceResult.getContent();
            if (StringUtils.isNullOrWhiteSpace(content)) {
                this.serviceResult.setResponseBody(AuthenticationService.LoginResult.LoginServerError);
                return;
            }
            patientAccesses.addAll(XmlParserUtil.parseList(content, "PatientAccess", PatientAccess.class).getItems());
        }
        // An empty list, for example a non-patient without proxy rights, ends with NOACCESS
        // content and NoPatientAccess.
        if (patientAccesses.size() == 0) {
            this.serviceResult.setContent("NOACCESS", true);
            this.serviceResult.setResponseBody(AuthenticationService.LoginResult.NoPatientAccess);
            return;
        }
        ArrayList homeUrls = new ArrayList();
        Iterator it = patientAccesses.iterator();
        // index is each access's position in the list; it becomes the access's index and the set
        // index used in its per-patient requests.
        int index = 0;
        while (it.hasNext()) {
            PatientAccess patientAccess = (PatientAccess) it.next();
            if (patientAccess.getAccountId().length() == 0) {
                // Accounts without an id are looked up one by one; a placeholder id is used on failure
                AppSession.put("iLocalUserIndex", Integer.valueOf(index));
                this.serviceResult.reset();
                requestServiceSimple("patientInformation", index, CustomAsyncTask.Namespace.MyChart_2010_Service);
                String accountId = this.serviceResult.getContent();
                if (this.serviceResult.isSuccessful() && !StringUtils.isNullOrWhiteSpace(accountId)) {
                    accountId = XmlParserUtil.getElementText(accountId, "AccountID");
                } else {
                    // On a failed or blank lookup the placeholder is the prefix plus the position,
                    // so the third access gets tempWPR2. The placeholder is also written as the
                    // response content.
                    accountId = "tempWPR" + index;
                    this.serviceResult.setContent(accountId, true);
                }
                patientAccess.setAccountId(accountId);
            }
            // Home URLs are collected in list order, so position i of the list handed to
            // MyChartManager matches the access with index i.
            homeUrls.add(patientAccess.getHomeUrl());
            patientAccess.setIndex(index);
            // A hashed account id is set only while PersonalizeManager is not yet initialized.
            if (!PersonalizeManager.isInitialized()) {
                patientAccess.setHashedAccountId(AccountIdHasher.hash(patientAccess.getAccountId()));
            }
            index++;
        }
        MyChartManager.setHomeUrls(homeUrls);
        // When patient selection is required, -1 means no patient is chosen yet; otherwise the
        // first access is the default.
        if (AppSession.requiresPatientSelection()) {
            defaultUserIndex = -1;
        } else {
            defaultUserIndex = 0;
        }
        AppSession.put("iLocalUserIndex", Integer.valueOf(defaultUserIndex));
        AppSession.put("keep_sPatientAccess", (Object) patientAccesses);
        // Publishes the organization, the single current user and all accesses to the shared
        // context, then points the Interconnect URL at the web-service base URL.
        ContextProvider.get().updateOrganization(AppSession.getWebServer());
        List<IPEUser> users = new ArrayList<>();
        users.add(AppSession.getCurrentUser());
        ContextProvider.get().updateUser(AppSession.getWebServer(), users);
        ArrayList patients = new ArrayList();
        patients.addAll(patientAccesses);
        ContextProvider.get().updatePatients(AppSession.getWebServer(), AppSession.getCurrentUser(), patients);
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, MyChartManager.getUrlForWebServices());
        // SUCCESS content and the Success result are set only after all the session and context
        // updates above.
        this.serviceResult.setContent("SUCCESS", true);
        this.serviceResult.setResponseBody(AuthenticationService.LoginResult.Success);
    }

    /**
     * Loads the list of organizations, either from the cached XML or by downloading it, parses it
     * into WebServer entries, and saves the report settings.
     */
    final void loadPhonebook() {
        long timeInMillis;
        // A custom phonebook server takes its URL from the custom-server preference; otherwise the
        // phonebook preference is used. Either can be blank.
        String phonebookUrl = WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK ? PreferenceStore.getString(MyChartManager.sPrefKeyCustomServer) : PreferenceStore.getString(MyChartManager.sPrefKeyPhoneBook);
        boolean shouldCache = true;
        // The cache is used only when no phonebook URL is configured and the cache has not
        // expired. An empty cached string leaves the content blank, so the download below still
        // runs.
        if (StringUtils.isNullOrWhiteSpace(phonebookUrl) && !isPhonebookCacheExpired()) {
            String cachedXml = PreferenceStore.get("Preference_Phonebook_XML", "");
            this.serviceResult.setContent(cachedXml, true);
            this.serviceResult.setUrl("acmemychart://utilies/DataConnector/getPhonebook");
        }
        if (StringUtils.isNullOrWhiteSpace(this.serviceResult.getContent())) {
            // Downloads from the configured URL or, when it is blank, from the built-in directory
            // URLs in turn. A failure, an exception or empty content ends the method with that
            // result left in the response.
            loadOrgInfo(phonebookUrl);
            String content = this.serviceResult.getContent();
            if (!this.serviceResult.isSuccessful() || this.serviceResult.hasException() || StringHelper.isEmpty((CharSequence) content)) {
                return;
            }
            timeInMillis = new Date().getTime();
        } else {
            // Content served from the cache is not written back, so its expiry is not extended.
            timeInMillis = 0;
            shouldCache = false;
        }
        if (StringUtils.isNullOrWhiteSpace(this.serviceResult.getContent())) {
            return;
        }
        try {
            // A parse error records the exception and skips saving the report settings and the
            // cache.
            this.serviceResult.setResponseBody(XmlParserUtil.parseArray(XmlParserUtil.createParser(this.serviceResult.getContent()), "WebServer", "ArrayOfWebServer", WebServer.class));
        } catch (XmlPullParserException e) {
            this.serviceResult.setException(e);
            return;
        }
        saveReportSettings();
        // Only downloads from the built-in directories are cached. A download at 1,000,000 ms
        // stores an expiry of 4,600,000 ms.
        if (shouldCache && StringUtils.isNullOrWhiteSpace(phonebookUrl)) {
            // The downloaded phonebook is cached for one hour
            PreferenceStore.put("Preference_Phonebook_XML", this.serviceResult.getContent());
            PreferenceStore.put("Preference_Phonebook_Inst", 3600000 + timeInMillis);
        }
    }

    /**
     * A configured path is tried on its own; otherwise the two built-in directory URLs are tried
     * in order until one succeeds.
     */
    private void loadOrgInfo(String cachePath) {
        String[] urls;
        if (!StringUtils.isNullOrWhiteSpace(cachePath)) {
            urls = new String[]{cachePath};
        } else {
            urls = new String[]{"https://directory1.acme.example/mychart/orginfo.xml", "https://directory2.acme.example/mychart/orginfo.xml"};
        }
        tryUrls(urls);
    }

    /**
     * Posts with auth headers. A blank baseUrl falls back to the session's web-service URL, chosen
     * by setIndex.
     */
    final void postToService(String functionName, String xml, String baseUrl, int setIndex, CustomAsyncTask.Namespace nameSpace) {
        postRequest(buildUrl(baseUrl, functionName, setIndex, null, nameSpace), xml, true, null);
    }

    /**
     * Sends no authorization header, only the default headers plus the device id header, and waits
     * up to 300000 ms (five minutes) instead of the usual 30 seconds.
     */
    public final void postWithDeviceId(String baseUrl, String deviceId, String function, String strXML, CustomAsyncTask.Namespace nameSpace) {
        URL url = buildUrl(baseUrl, function, -1, null, nameSpace);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Epic-DeviceID", deviceId);
        postRequest(url, strXML, false, headers, 300000);
    }

    /**
     * A malformed URL string records the exception and sends nothing.
     */
    public final void postWithHeaders(String url, String strXML, HashMap<String, String> headers) {
        try {
            postRequest(new URL(url), strXML, false, headers);
        } catch (MalformedURLException e) {
            this.serviceResult.setException(e);
        }
    }

    /**
     * Streams the request body from the writer instead of from a string. If the URL or connection
     * cannot be built, the exception is recorded and nothing is sent.
     */
    void postWithWriter(String function, StreamWriter writer, int setIndex, CustomAsyncTask.Namespace nameSpace) {
        HttpURLConnection connection;
        try {
            connection = openConnection(buildServiceUrl(function, setIndex, null, nameSpace), true);
        } catch (Exception e) {
            this.serviceResult.setException(e);
            connection = null;
        }
        if (connection != null) {
            DataOutputStream dataOutputStream = null;
            try {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body length need not
                // be known before the writer runs.
                connection.setChunkedStreamingMode(0);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml");
                try {
                    dataOutputStream = new DataOutputStream(connection.getOutputStream());
                    writer.write(dataOutputStream);
                } catch (Throwable th) {
                    this.serviceResult.setException(th);
                } finally {
                    // The output stream is closed before the response is read, which finishes the
                    // chunked body. The response is read even if the writer threw.
                    BinaryUtil.closeQuietly(dataOutputStream);
                }
                readResponse(connection);
            } catch (Throwable th2) {
                this.serviceResult.setException(th2);
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * GET with auth headers and the 30 second timeout.
     */
    final void requestService(String function, int setIndex, String[] arguments, CustomAsyncTask.Namespace nameSpace) {
        executeGet(buildServiceUrl(function, setIndex, arguments, nameSpace), true);
    }

    public void executeGet(URL url, boolean addHeaders) {
        executeGet(url, addHeaders, 30000);
    }

    private void requestServiceSimple(String function, int setIndex, CustomAsyncTask.Namespace nameSpace) {
        requestService(function, setIndex, null, nameSpace);
    }

    public HttpResponse getResult() {
        return this.serviceResult;
    }

    /**
     * A null URL means buildUrl already recorded a MalformedURLException, so nothing is sent.
     */
    private void executeGet(URL url, boolean addHeaders, int timeout) {
        if (url == null) {
            return;
        }
        // Negative timeouts fall back to 30 seconds
        int connectionTimeout = timeout < 0 ? 30000 : timeout;
        HttpURLConnection connection = openConnection(url, addHeaders, connectionTimeout);
        if (connection != null) {
            try {
                connection.setDoInput(true);
                connection.setDoOutput(false);
                readResponse(connection);
            } catch (Throwable th) {
                this.serviceResult.setException(th);
            } finally {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection openConnection(URL url, boolean addHeaders) {
        return openConnection(url, addHeaders, 30000);
    }

    /**
     * The same timeout applies to both connecting and reading. Null is returned only when
     * url.openConnection itself throws; if a later step throws, the exception is recorded and the
     * partly set-up connection is still returned.
     */
    private HttpURLConnection openConnection(URL url, boolean addHeaders, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            applySslSocketFactory(connection);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (addHeaders) {
                addHeaders(connection);
            } else {
                addDefaultHeaders(connection);
            }
        } catch (Throwable th) {
            this.serviceResult.setException(th);
        }
        return connection;
    }

    /**
     * Only HTTPS connections get the provider's socket factory; when the provider returns null,
     * the platform default stays in place.
     */
    private void applySslSocketFactory(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            SslSocketFactoryProvider socketFactory = SslSocketFactoryProvider.getInstance();
            if (socketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }
        }
    }

    /**
     * The authorization header is added before the default headers.
     */
    private void addHeaders(HttpURLConnection connection) {
        addAuthHeader(connection);
        addDefaultHeaders(connection);
    }

    /**
     * The header is added only while a ticket exists. Its value is a scheme word followed by
     * getAuthorizationHeader's prefix:ticket:suffix.
     */
    private void addAuthHeader(HttpURLConnection connection) {
        if (AppSession.getTicket() != null) {
            connection.setRequestProperty("Authorization", "MyChart " + getAuthorizationHeader());
        }
    }

    /**
     * Sent on every request, with or without auth. The locale and website name are read from the
     * session at connection time.
     */
    private void addDefaultHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("User-Agent", BinaryUtil.getUserAgent());
        connection.setRequestProperty("X-Epic-Copyright", "The contents of this message are copyrighted and confidential. Any use or reproduction of this message other than with Acme's MyChart is strictly prohibited.");
        connection.setRequestProperty("X-Epic-Locale", LocaleUtil.getLocaleTag());
        connection.setRequestProperty("X-Epic-WebsiteName", AppSession.getWebsiteName());
    }

    /**
     * Uses only the default headers, never auth. A timeout of -1 becomes 30 seconds in executeGet.
     */
    void fetchFromUrl(String httpUrl, int timeout) {
        try {
            executeGet(new URL(httpUrl), false, timeout);
        } catch (MalformedURLException e) {
            this.serviceResult.setException(e);
        }
    }

    private void postRequest(URL targetUrl, String strXML, boolean addHeaders, Map<String, String> headers) {
        postRequest(targetUrl, strXML, addHeaders, headers, 30000);
    }

    /**
     * Caller headers are applied after Content-Type, so a caller can override it. The response is
     * read inside the try, before the finally closes the stream and disconnects.
     */
    private void postRequest(URL targetUrl, String strXML, boolean addHeaders, Map<String, String> headers, int timeout) {
        HttpURLConnection connection = openConnection(targetUrl, addHeaders, timeout);
        if (connection != null) {
            DataOutputStream dataOutputStream = null;
            try {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);
                connection.setRequestProperty("Content-Type", "text/xml");
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                connection.setRequestMethod("POST");
                dataOutputStream = new DataOutputStream(connection.getOutputStream());
                dataOutputStream.write(StringHelper.getBytes((CharSequence) strXML));
                readResponse(connection);
            } catch (Throwable th) {
                this.serviceResult.setException(th);
            } finally {
                BinaryUtil.closeQuietly(dataOutputStream);
                connection.disconnect();
            }
        }
    }

    /**
     * All request paths read replies through this one call, so status, content and errors are
     * recorded the same way.
     */
    private void readResponse(HttpURLConnection connection) {
        this.serviceResult.processResponse(connection, true);
    }

    /**
     * Parses a dict of key and string pairs into the CustomStrings for the given path. A failed or
     * blank reply leaves the stored strings untouched.
     */
    void storeCustomStrings(String function, String path, CustomAsyncTask.Namespace nameSpace, String[] arguments) {
        requestService(function, -1, arguments, nameSpace);
        String content = this.serviceResult.getContent();
        if (this.serviceResult.isSuccessful() && !StringUtils.isNullOrWhiteSpace(content)) {
            XmlParserUtil.parseDictionary("dict", "key", "string", content, CustomStrings.forPath(path));
        }
    }

    /**
     * Copies the session-wide values from a successful reply, configures the timers, optionally
     * loads the theme, and fetches custom strings, then always ends with Success in the response
     * body.
     */
    private void completeLogin(AuthenticateResponse authenticateResponse, String path) {
        AppSession.put("login_status", authenticateResponse.getLoginResult());
        AppSession.getCurrentUser().setStale(false);
        AppSession.put("keep_sTicket", authenticateResponse.getTicket());
        // Upper-casing with Locale.US makes valueOf match the enum constants whatever the device
        // locale is; a Turkish locale, for example, would otherwise turn i into a dotted capital
        // I.
        AppSession.put("keep_login_termsconditions", TermsConditionsEnum.valueOf(authenticateResponse.getTermsConditions().toUpperCase(Locale.US)));
        AppSession.put("Keep_allowRxRefill", Boolean.valueOf(authenticateResponse.isRxRefillAllowed()));
        AppSession.put("keep_features2011", Long.valueOf(authenticateResponse.getFeatures2011()));
        AppSession.put("keep_features2012", Long.valueOf(authenticateResponse.getFeatures2012()));
        AppSession.put("keep_features2013", Long.valueOf(authenticateResponse.getFeatures2013()));
        AppSession.put("keep_features2014", Long.valueOf(authenticateResponse.getFeatures2014()));
        AppSession.put("keep_features2015", Long.valueOf(authenticateResponse.getFeatures2015()));
        AppSession.put("keep_features2016", Long.valueOf(authenticateResponse.getFeatures2016()));
        AppSession.put("keep_features2017", Long.valueOf(authenticateResponse.getFeatures2017()));
        AppSession.put("keep_features2018", Long.valueOf(authenticateResponse.getFeatures2018()));
        AppSession.put("keep_features2019", Long.valueOf(authenticateResponse.getFeatures2019()));
        AppSession.put("keep_features2020", Long.valueOf(authenticateResponse.getFeatures2020()));
        AppSession.put("keep_features2021", Long.valueOf(authenticateResponse.getFeatures2021()));
        AppSession.put("keep_showNonProductionWarning", Boolean.valueOf(authenticateResponse.shouldShowNonProductionWarning()));
        AppSession.put("keep_finlandEnv", Boolean.valueOf(authenticateResponse.isFinlandEnvironment()));
        AppSession.put("keep_isUsingBluetoothBeacons", Boolean.valueOf(authenticateResponse.isUsingBluetoothBeacons()));
        // The status, allowed and trusted values are stored only when the reply carries a status.
        if (authenticateResponse.getStatus() != null) {
            AppSession.put("keep_status", authenticateResponse.getStatus());
            AppSession.put("keep_allowed", authenticateResponse.getAllowed());
            AppSession.put("keep_trusted", Boolean.valueOf(authenticateResponse.isTrusted()));
        }
        // Without a selected method, the no-encryption method's value is stored, so the key always
        // holds a value.
        if (authenticateResponse.getSelectedMethod() != null) {
            AppSession.put("keep_selectedMethod", String.valueOf(authenticateResponse.getSelectedMethod().getValue()));
        } else {
            AppSession.put("keep_selectedMethod", String.valueOf(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.TicketEncryptionMethod.NO_ENCRYPTION.getValue()));
        }
        IdleTimer.configure(authenticateResponse.getIdleTimeout());
        SessionTimer.configure(authenticateResponse.getSessionTimeout());
        SpringboardCache.clear();
        AlertManager.getInstance().refresh();
        String[] arguments = null;
        CustomAsyncTask.Namespace namespace = CustomAsyncTask.Namespace.MyChart_2010_Service;
        // The same locale rule as loadCustomStrings: the 2011 namespace with the locale tag when
        // one is set, otherwise 2010 with no arguments.
        if (LocaleUtil.isLocaleSet()) {
            namespace = CustomAsyncTask.Namespace.MyChart_2011_Service;
            arguments = new String[]{LocaleUtil.getLocaleTag()};
        }
        // The theme is loaded only when a branding path is present, after a reset so the login
        // reply is not mixed into its result.
        if (!StringUtils.isNullOrWhiteSpace(authenticateResponse.getBrandingPath())) {
            this.serviceResult.reset();
            AppSession.setTheme(ThemeLoader.load(authenticateResponse.getBrandingPath(), AppSession.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.BRANDING_PATHS_LOOKUP), LocaleUtil.getLocaleTag()));
        }
        // The reset keeps the custom-strings request from seeing the login content. Success is
        // then set whether or not the strings were fetched.
        this.serviceResult.reset();
        storeCustomStrings("customStrings", path, namespace, arguments);
        this.serviceResult.setResponseBody(AuthenticationService.LoginResult.Success);
    }

    /**
     * The do-while makes at least one attempt and stops at the first success; otherwise the last
     * URL's failure is left in the response.
     */
    private void tryUrls(String[] listUrls) {
        if (listUrls == null) {
            return;
        }
        int i = 0;
        do {
            this.serviceResult.reset();
            fetchFromUrl(listUrls[i]);
            i++;
            if (this.serviceResult.isSuccessful()) {
                return;
            }
        } while (i < listUrls.length);
    }

    /**
     * A blank baseUrl becomes the per-set URL when setIndex is 0 or more, and the default URL
     * otherwise. The recorded URL omits the argument segments, and a malformed result returns null
     * with the exception recorded.
     */
    private URL buildUrl(String baseUrl, String function, int setIndex, String[] arguments, CustomAsyncTask.Namespace nameSpace) {
        if (StringHelper.isEmpty((CharSequence) baseUrl)) {
            baseUrl = setIndex > -1 ? MyChartManager.getUrlForWebServices(setIndex) : MyChartManager.getUrlForWebServices();
        }
        URL url = null;
        String servicePath = formatServicePath(baseUrl, function, setIndex, nameSpace);
        this.serviceResult.setUrl(servicePath);
        String argumentPath = joinArguments(arguments);
        try {
            url = new URL(servicePath + argumentPath);
            return url;
        } catch (MalformedURLException e) {
            this.serviceResult.setException(e);
            return url;
        }
    }

    private URL buildServiceUrl(String function, int setIndex, String[] arguments, CustomAsyncTask.Namespace nameSpace) {
        return buildUrl(null, function, setIndex, arguments, nameSpace);
    }

    /**
     * Empty arguments are skipped. For example, {"a", "", "b"} gives "/a/b", and a null array
     * gives "".
     */
    private String joinArguments(String[] arguments) {
        if (arguments != null) {
            StringBuilder sb = new StringBuilder();
            for (String argument : arguments) {
                if (argument.length() > 0) {
                    sb.append("/");
                    sb.append(argument);
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * With base B, namespace N, set index 2 and function f, the result is BN/2/f; with index -1 it
     * is BN/f. Locale.US keeps %d in ASCII digits.
     */
    private String formatServicePath(String baseUrl, String function, int setIndex, CustomAsyncTask.Namespace nameSpace) {
        if (setIndex > -1) {
            return String.format(Locale.US, "%s%s/%d/%s", baseUrl, nameSpace.get(), Integer.valueOf(setIndex), function);
        }
        return String.format(Locale.US, "%s%s/%s", baseUrl, nameSpace.get(), function);
    }

    /**
     * Returns null when there is no ticket; otherwise it returns prefix, ticket and suffix joined
     * by colons.
     */
    public static String getAuthorizationHeader() {
        String ticket = AppSession.getTicket();
        String ticketSuffix = AppSession.getTicketSuffix();
        if (ticket != null) {
            return String.format("%s:%s:%s", AppSession.getAuthPrefix(), ticket, ticketSuffix);
        }
        return null;
    }

    private void loadImageWithCallback(String path, int width, int height, ImageUtil.ImageResult request) {
        decodeImage(path, width, height, request, false);
    }

    /**
     * The flag marks the second attempt. The URL is recorded before parsing, so even a malformed
     * path leaves it on the response.
     */
    private void decodeImage(String path, int width, int height, ImageUtil.ImageResult request, boolean yes) {
        URL url;
        this.serviceResult.setUrl(path);
        try {
            url = new URL(path);
        } catch (MalformedURLException e) {
            this.serviceResult.setException(e);
            return;
        }
        BufferedInputStream bufferedInputStream = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            applySslSocketFactory(connection);
            connection.setDoInput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Image requests carry only the default headers, never the authorization header.
            addDefaultHeaders(connection);
            connection.connect();
            bufferedInputStream = new BufferedInputStream(connection.getInputStream(), 16384);
            // The decoder receives the earlier attempt's result, so on the retry it works with the
            // same request object.
            request = ImageUtil.decode(bufferedInputStream, width, height, request);
            if (request == null) {
                throw new Exception("Image could not be decoded");
            }
            if (request.isDecoded()) {
                // A decoded image becomes the response body, with goodResult as the content.
                this.serviceResult.setResponseBody(request.getBitmap());
                this.serviceResult.setContent("goodResult", true);
            }
        } catch (Exception e) {
            this.serviceResult.setException(e);
        } finally {
            BinaryUtil.closeQuietly(bufferedInputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // An undecoded result that allows a retry is fetched once more
        if (request != null && request.canRetry() && !request.isDecoded()) {
            // On the second attempt no further retry is made; a decode failure is recorded as an
            // exception instead.
            if (yes) {
                this.serviceResult.setException(new Exception("Image could not be decoded"));
            } else {
                decodeImage(path, width, height, request, true);
            }
        }
    }
}
