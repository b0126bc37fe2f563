/*
 * Keeps a hidden background web session in step with the app's signed-in user and patient when
 * their organization supports direct URLs. Static entry points turn login, logout, patient
 * switches and launch preparation into events on one shared instance, and those events run one at
 * a time from a queue. Events that touch the web session load a server-provided URL in a fresh
 * off-screen WebView and finish when the page reaches a path segment the mode expects. When an
 * event finishes, the next one is dequeued, and an empty queue releases listeners waiting to open
 * a visible web page. A successful setup caches the user and patient, fetches a logout URL and
 * starts a keep-alive chain that re-arms only after both pings succeed, while a two-second queue
 * timeout resets the whole session if a timed waiter is held that long.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reached only through static entry points; every state field below belongs to the single instance
 * except the keep-alive interval and the no-cache flag, which are static and outlive the instance
 * replacement done at login.
 */
public class WebSessionManager {

    /**
     * Milliseconds a timed waiter may wait before onQueueTimeout resets everything; the timer is
     * armed once per wait and cancelled as soon as any event finishes.
     */
    private static final long MAX_QUEUE_TIMEOUT = 2000;
    /**
     * Delay in milliseconds before the next keep-alive event is queued; the debug setter
     * overwrites it, and being static the change persists across new instances.
     */
    private static long KEEPALIVE_PING = 30000; // 30 seconds

    private static WebSessionManager _instance;
    /**
     * Redirect URL returned for the LOGOUT mode by setUpLogout; it is only stored here, cleared
     * whenever the cached user or patient changes, and reported by the debug status.
     */
    private String _logoutRequest;
    /**
     * The user and patient whose web session is treated as active; a non-null user is what
     * hasSessionSetUp tests.
     */
    private UserContext _currentSessionUser = null;
    private PatientContext _currentSessionPatient = null;
    /**
     * True while _queueTimeoutRunnable is posted, so a second timed waiter does not post another
     * one.
     */
    private boolean _queueTimeoutTimerActive;
    /**
     * Null means the queue is idle, so queueEvent runs a new event immediately instead of
     * appending it.
     */
    private WebSessionEvent _currentlyProcessingEvent = null;
    private LinkedList<WebSessionEvent> _eventQueue = new LinkedList<>();
    /**
     * Waiters are held weakly, so a listener with no other strong reference may be collected and
     * is then skipped silently when the queue drains.
     */
    private List<WeakReference<IWebSessionEventListener>> _listenersForEventQueue = new ArrayList<>();
    /**
     * Application context kept for keep-alive pings, which run later from the handler without a
     * caller-supplied context.
     */
    private WeakReference<Context> _weakContext;
    /**
     * The single background WebView; each fireBackgroundWebView call destroys the previous view
     * before building a new one.
     */
    private WebView _webViewReference;
    private boolean _hasJumpTokenLock = false;
    /**
     * Once set, every later background load and logout setup fails at once; only the new instance
     * created at login starts it false again.
     */
    private AtomicBoolean _clientLogoutStarted = new AtomicBoolean(false);
    /**
     * True from login until the cookie wipe finishes, so waiters registered in that gap are held
     * instead of released on a queue that only looks idle.
     */
    private boolean _isSettingUpSession = false;

    private WebSessionManager() {
        _queueTimeoutTimerActive = false;
    }

    /**
     * Lazily creates the instance; onUserLogInSetUpSession nulls the field, so the next call here
     * builds a fresh instance with all state reset.
     */
    private static WebSessionManager getInstance() {
        if (_instance == null) {
            _instance = new WebSessionManager();
        }

        return _instance;
    }

    /**
     * Discarding the instance resets the queue, session cache, jump-token lock and client-logout
     * flag. The INIT event is queued only after all cookies are removed, so the new session starts
     * without cookies from an earlier login, and finishSessionSetup then clears the setup flag.
     */
    public static void onUserLogInSetUpSession(final Context context, final UserContext user, final PatientContext patient) {
        _instance = null;
        getInstance()._isSettingUpSession = true;
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                // If the organization lacks direct URL support, queueEvent drops this event, the
                // queue stays idle, and finishSessionSetup releases waiters straight away.
                getInstance().queueEvent(context, WebSessionEvent.getInitEvent(user, patient));
                getInstance().finishSessionSetup();
            }
        });
    }

    /**
     * Without a set-up session nothing is queued and no logout page is loaded; otherwise the
     * cleanup targets the cached user and patient, not the caller's.
     */
    public static void onUserLogoutCleanUpSession(final Context context) {
        if (WebSessionManager.hasSessionSetUp()) {
            //Clean up the current web session on logout
            getInstance().queueEvent(context, WebSessionEvent.getCleanUpEvent(getInstance()._currentSessionUser, getInstance()._currentSessionPatient));
        }
    }

    /**
     * Only the user is tested; a cached patient alone does not count as a session.
     */
    public static boolean hasSessionSetUp() {
        return (getInstance()._currentSessionUser != null);
    }

    /**
     * Direct URLs are allowed only when the caller permits them, the user's organization supports
     * them, and the active web session already belongs to the same user and patient. The user
     * context goes to isDirectUrlSupported, which takes an OrganizationContext.
     */
    static boolean canUseDirectUrl(UserContext user, PatientContext patient, boolean doNotUseDirectUrl) {
        if (doNotUseDirectUrl) {
            return false;
        }

        if (!isDirectUrlSupported(user)) {
            return false;
        }

        //If the current session that's been set up is the same user/patient, we can safely use Direct URL.
        //Without a session set up or with a different user/patient, we won't be able to use Direct Url.
        return (hasSessionSetUp() && !getInstance().isNewContext(user, patient));
    }

    public static UserContext getSessionUserContext() {
        return getInstance()._currentSessionUser;
    }

    public static PatientContext getSessionPatientContext() {
        return getInstance()._currentSessionPatient;
    }

    /**
     * Registers a waiter with the two-second timeout, so a launch is held at most
     * MAX_QUEUE_TIMEOUT; on timeout the session is reset and the waiter still receives true.
     */
    public static void prepareForWebViewLaunch(IWebSessionEventListener listener) {
        getInstance().addQueueCompleteListener(listener, true);
    }

    /**
     * While the lock is held, setUpLogout and any background load without an explicit direct URL
     * report failure.
     */
    public static boolean hasJumpTokenLock() {
        return getInstance()._hasJumpTokenLock;
    }

    public static void startJumpTokenLaunchLock() {
        getInstance().startJumpTokenLock();
    }

    public static void endJumpTokenLaunchLock() {
        getInstance().endJumpTokenLock();
    }

    //Keeps the already set up session for the given user and patient instead of initializing a new one
    public static void maintainCurrentSessionSetup(Context context, UserContext user, PatientContext patient) {
        getInstance().maintainCurrentSessionSetupManual(context, user, patient);
    }

    /**
     * Queues a cleanup only when an existing session belongs to a different user or patient; it
     * does not set up a replacement session.
     */
    public static void onPrepareForWebSessionUse(Context context, UserContext user, PatientContext patient) {
        getInstance().prepareForWebSessionUse(context, user, patient);
    }

    /**
     * Debug-only switch; when true, URLs fetched for direct-URL modes are loaded but never cached
     * on the mode.
     */
    private static boolean sDoNotCacheDirectUrls;

    /**
     * One-way: nothing in this class clears the flag on the current instance.
     */
    public static void onClientLogoutStarted() { getInstance().clientLogoutStarted(); }

    /**
     * A null organization context or organization gives false, which also makes queueEvent drop
     * every event for that user.
     */
    public static boolean isDirectUrlSupported(OrganizationContext organizationContext) {
        if (organizationContext == null) {
            return false;
        }
        IPEOrganization organization = organizationContext.getOrganization();
        return (organization != null && organization.isFeatureAvailable(SupportedFeature.MO_DIRECT_URL));
    }

    /**
     * Without a timeout the listener is released only when the queue drains, when login setup
     * finishes, or when a timeout armed by another waiter fires.
     */
    public static void waitForQueueCompletion(IWebSessionEventListener listener) {
        waitForQueueCompletion(listener, false);
    }

    public static void waitForQueueCompletion(IWebSessionEventListener listener, boolean useQueueTimeout) {
        getInstance().addQueueCompleteListener(listener, useQueueTimeout);
    }


    /**
     * Queued context switches collapse in queueEvent, so rapid patient changes set up only the
     * latest one.
     */
    public static void onPatientContextChanged(Context context, UserContext user, PatientContext patient) {
        getInstance().queueEvent(context, WebSessionEvent.getSwitchContextEvent(user, patient));
    }

    /**
     * Runs the event at once when idle, otherwise appends it. runEvent only starts asynchronous
     * work, and completion re-enters later through dequeueNextEvent.
     */
    private synchronized void queueEvent(Context context, WebSessionEvent event) {
        //The web session manager isn't used when Direct URL functionality is not present
        if (!isDirectUrlSupported(event.getUserContext())) {
            return;
        }

        if (_currentlyProcessingEvent == null) {
            _currentlyProcessingEvent = event;
            runEvent(context);
        } else {
            // Only the tail is compared: with KEEP_ALIVE then SWITCH_CONTEXT(A) queued, a new
            // SWITCH_CONTEXT(B) replaces A, giving KEEP_ALIVE, SWITCH_CONTEXT(B); a switch that is
            // already running is never replaced.
            if (_eventQueue.size() > 0 && _eventQueue.getLast().getEventType() == WebSessionEvent.SessionEventType.SWITCH_CONTEXT && event.getEventType() == WebSessionEvent.SessionEventType.SWITCH_CONTEXT) {
                //Consecutive context switches collapse into the latest one
                _eventQueue.removeLast();
            }

            _eventQueue.addLast(event);
        }
    }

    /**
     * Called when an event's listener fires, whether it succeeded or failed. Clearing the timeout
     * here means timed waiters lose their deadline once any event completes, and are then released
     * only when the queue empties.
     */
    private synchronized void dequeueNextEvent(Context context) {
        _currentlyProcessingEvent = null;
        _handler.removeCallbacks(_queueTimeoutRunnable);
        _queueTimeoutTimerActive = false;

        if (_eventQueue.size() > 0) {
            _currentlyProcessingEvent = _eventQueue.removeFirst();
            runEvent(context);
        } else {
            notifyQueueListeners();
        }
    }

    /**
     * Walks backwards so removing index i never shifts the entries still to visit; waiters are
     * therefore called in reverse registration order, each removed before being called, and always
     * with true.
     */
    private void notifyQueueListeners() {
        for (int i = _listenersForEventQueue.size() - 1; i >= 0; i--) {
            IWebSessionEventListener listener = _listenersForEventQueue.get(i).get();
            _listenersForEventQueue.remove(i);

            if (listener != null) {
                listener.onComplete(true);
            }
        }
    }

    /**
     * Every handler gets the same listener, which advances the queue on success and failure alike,
     * so a failed event never blocks later ones.
     */
    private void runEvent(final Context context) {
        final UserContext userContext = _currentlyProcessingEvent.getUserContext();
        final PatientContext patientContext = _currentlyProcessingEvent.getPatientContext();

        IWebSessionEventListener defaultEventListener = new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean success) {
                dequeueNextEvent(context);
            }
        };

        switch (_currentlyProcessingEvent.getEventType()) {
            case INIT_SESSION:
                setupSessionForPatient(context, userContext, patientContext, defaultEventListener);
                break;
            case SWITCH_CONTEXT:
                onSessionChanged(context, userContext, patientContext, defaultEventListener);
                break;
            case CLEANUP_SESSION:
                cleanUpCurrentWebSession(context, userContext, patientContext, defaultEventListener, false);
                break;
            case KEEP_ALIVE:
                keepAlivePing(context, userContext, patientContext, defaultEventListener);
                break;
            case SET_UP_LOGOUT:
                setUpLogout(userContext, patientContext, defaultEventListener);
                break;
        }
    }

    /**
     * INIT_MODE loads through a login token rather than a direct URL, and cached direct URLs are
     * cleared first so no earlier session's URL is reused.
     */
    private void setupSessionForPatient(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener callback) {
        _logoutRequest = null;
        WebSessionModeEnum.clearCachedDirectUrls();
        fireBackgroundWebView(context, userContext, patientContext, WebSessionModeEnum.INIT_MODE, false, new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean success) {
                // A success starts a new keep-alive chain and a failure leaves none, so any
                // pending ping is cancelled either way.
                _handler.removeCallbacks(_keepAliveRunnable);

                if (success) {
                    setCurrentSessionCache(userContext, patientContext);
                    // Queued before the callback runs, while this event is still current, so it is
                    // appended behind anything already waiting rather than run at once.
                    queueEvent(context, WebSessionEvent.getSetUpLogoutEvent(_currentSessionUser, _currentSessionPatient));
                    startKeepAliveEvents(context);
                } else {
                    // Failure leaves no session, so hasSessionSetUp turns false and later
                    // keep-alive runs end early.
                    setCurrentSessionCache(null, null);
                }

                if (callback != null) {
                    callback.onComplete(success);
                }
            }
        });
    }

    /**
     * Schedules one keep-alive; the runnable queues a single KEEP_ALIVE event and does not re-post
     * itself, so the chain continues only when keepAlivePing succeeds. A null context schedules
     * nothing and leaves _weakContext unchanged.
     */
    private void startKeepAliveEvents(Context context) {
        _handler.removeCallbacks(_keepAliveRunnable);

        if (context != null) {
            // An Activity is swapped for its application context so the weak reference follows the
            // app rather than a screen that may close.
            if (context instanceof Activity) {
                context = context.getApplicationContext();
            }
            _weakContext = new WeakReference<>(context);
            _handler.postDelayed(_keepAliveRunnable, KEEPALIVE_PING);
        }
    }

    /**
     * The session cache is cleared right after the load starts, not when it finishes, so
     * hasSessionSetUp is already false while the logout page is still loading.
     */
    private void cleanUpCurrentWebSession(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener callback, boolean skipCommunityLogout) {
        _handler.removeCallbacks(_keepAliveRunnable);
        ArrayList<Parameter> logoutUrlParameters = new ArrayList<>();

        // When no LOGOUT URL is cached, this parameter goes into the URL request; a cached URL is
        // loaded directly, so in that case the parameter is not sent.
        if (skipCommunityLogout) {
            logoutUrlParameters.add(new Parameter("skipCommunityLogout", "1"));
        }
        // Cleanup releases the jump-token lock before loading, so the following load is not
        // refused by it.
        endJumpTokenLock();
        fireBackgroundWebView(context, userContext, patientContext, WebSessionModeEnum.LOGOUT, true, new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean success) {
                if (callback != null) {
                    callback.onComplete(success);
                }
            }
        }, null, logoutUrlParameters);

        setCurrentSessionCache(null, null);
    }

    /**
     * The logout URL and cached direct URLs are cleared only when the context changes or is
     * cleared; re-caching the same user and patient keeps both. Example: caching patient B over
     * patient A clears them and then stores B.
     */
    private void setCurrentSessionCache(UserContext userContext, PatientContext patientContext) {
        if (userContext == null || isNewContext(userContext, patientContext)) {
            _currentSessionUser = null;
            _currentSessionPatient = null;
            _logoutRequest = null;
            WebSessionModeEnum.clearCachedDirectUrls();
        }

        _currentSessionUser = userContext;
        _currentSessionPatient = patientContext;
    }

    /**
     * Matching user and patient just report success. Otherwise an existing session is logged out
     * first with skipCommunityLogout set, and the new session is set up whatever that logout
     * returned; with no session the setup runs directly.
     */
    private void onSessionChanged(final Context context, final UserContext newUserContext, final PatientContext newPatientContext, final IWebSessionEventListener callback) {
        if (isNewContext(newUserContext, newPatientContext)) {
            if (_currentSessionUser != null) {
                cleanUpCurrentWebSession(context, _currentSessionUser, _currentSessionPatient, new IWebSessionEventListener() {
                    @Override
                    public void onComplete(boolean success) {
                        setupSessionForPatient(context, newUserContext, newPatientContext, new IWebSessionEventListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (callback != null) {
                                    callback.onComplete(success);
                                }
                            }
                        });
                    }
                }, true);
            } else {
                setupSessionForPatient(context, newUserContext, newPatientContext, new IWebSessionEventListener() {
                    @Override
                    public void onComplete(boolean success) {
                        if (callback != null) {
                            callback.onComplete(success);
                        }
                    }
                });
            }
        } else {
            if (callback != null) {
                callback.onComplete(true);
            }
        }
    }

    /**
     * With no session there is nothing to keep alive, so the event completes as a success and the
     * queue moves on.
     */
    private void keepAlivePing(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener callback) {
        if (hasSessionSetUp()) {
            //Ping the KEEP_ALIVE mode first and, only if that succeeds, the KEEP_ALIVE_ASP mode
            fireBackgroundWebView(context, userContext, patientContext, WebSessionModeEnum.KEEP_ALIVE, true, new IWebSessionEventListener() {
                @Override
                public void onComplete(boolean success) {
                    // When the first ping fails, the event completes as failed and keep-alives
                    // stop.
                    if (success) {
                        fireBackgroundWebView(context, userContext, patientContext, WebSessionModeEnum.KEEP_ALIVE_ASP, true, new IWebSessionEventListener() {
                            @Override
                            public void onComplete(boolean success) {
                                // The next ping uses the stored application context; if it has
                                // been collected, startKeepAliveEvents receives null and the chain
                                // stops.
                                if (success) {
                                    startKeepAliveEvents(_weakContext.get());
                                }

                                if (callback != null) {
                                    callback.onComplete(success);
                                }
                            }
                        });
                    } else if (callback != null) {
                        callback.onComplete(false);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onComplete(true);
            }
        }
    }

    /**
     * Fetches and stores the LOGOUT redirect URL without loading it. The callback is used without
     * a null check, relying on runEvent always supplying one.
     */
    private void setUpLogout(UserContext userContext, PatientContext patientContext, final IWebSessionEventListener callback) {
        //Logout is not set up while a jump token launch is in progress
        if (_hasJumpTokenLock) {
            callback.onComplete(false);
            return;
        }

        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // Same precondition as fireBackgroundWebView: a missing component API, incomplete
        // authentication or a started client logout fails the event.
        if (applicationComponentAPI == null || !applicationComponentAPI.isFullyAuthenticated() || _clientLogoutStarted.get()) {
            callback.onComplete(false);
            return;
        }

        IWebService<GetMyChartUrlResponse> serviceCall = WebSessionWebServiceAPIHelper.requestMyChartUrl(new MyChartWebArgs(userContext, patientContext, WebSessionModeEnum.LOGOUT.getMode(), new ArrayList<Parameter>()));

        if (serviceCall != null) {
            serviceCall.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                @Override
                public void onWebServiceComplete(GetMyChartUrlResponse response) {
                    // A blank redirect URL counts as failure and leaves any earlier _logoutRequest
                    // in place.
                    if (!StringUtils.isNullOrWhiteSpace(response.getRedirectURL())) {
                        _logoutRequest = response.getRedirectURL();
                        callback.onComplete(true);
                    } else {
                        callback.onComplete(false);
                    }
                }
            }).setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    callback.onComplete(false);
                }
            }).run();
        } else {
            callback.onComplete(false);
        }
    }

    /**
     * No explicit direct URL and no extra parameters, so the URL comes from the cache, a web
     * service request or a login token.
     */
    private void fireBackgroundWebView(Context context, UserContext userContext, PatientContext patientContext, WebSessionModeEnum pageDefinition, boolean useDirectUrl, IWebSessionEventListener listener) {
        fireBackgroundWebView(context, userContext, patientContext, pageDefinition, useDirectUrl, listener, null, null);
    }

    /**
     * Builds a fresh off-screen WebView and reports once the page reaches the mode's final path.
     * The URL comes from the first case that applies: an explicit directUrl, failure while the
     * jump-token lock is held, the mode's cached URL, a newly requested direct URL, or a
     * login-token redirect. Failures before loading call callback directly rather than through the
     * client's one-time guard.
     */
    private void fireBackgroundWebView(Context context, final UserContext userContext, final PatientContext patientContext, final WebSessionModeEnum mode, boolean useDirectUrl, final IWebSessionEventListener callback, String directUrl, final ArrayList<Parameter> parameters) {
        //Only run while fully authenticated and before a client logout has started
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        if (applicationComponentAPI == null || !applicationComponentAPI.isFullyAuthenticated() || _clientLogoutStarted.get()) {
            callback.onComplete(false);
            return;
        }

        // Exceptions from stopping or destroying the previous view are swallowed so the new view
        // is still created, and only one background page loads at a time.
        if (_webViewReference != null) {
            try {
                _webViewReference.stopLoading();
                _webViewReference.destroy();
            } catch (Exception ignore) {

            }

            _webViewReference = null;
        }

        // Built from the application context so the view does not hold the caller's Activity.
        _webViewReference = new WebView(context.getApplicationContext());
        WebSettings settings = _webViewReference.getSettings();
        //This web view runs in the background and is never displayed
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setMixedContentMode(2); //Mixed content compatibility mode
        // LOAD_NO_CACHE makes each load fetch from the network instead of a stored copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        _webViewReference.setWebChromeClient(new WebChromeClient());
        _webViewReference.setWebViewClient(new WebViewClient() {
            // _fired lets this client report at most once per view, even when several pages finish
            // or fail.
            private boolean _fired = false;
            private String _loadingPage = null;

            private void fireCallback(boolean success) {
                if (!_fired && callback != null) {
                    _fired = true;
                    callback.onComplete(success);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                //A 404 or 500 for the page being loaded counts as a failure
                if (_loadingPage != null && request.getUrl() != null && request.getUrl().getPath() != null && request.getUrl().getPath().equalsIgnoreCase(_loadingPage) && (errorResponse.getStatusCode() == 404 || errorResponse.getStatusCode() == 500)) {
                    fireCallback(false);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Only the path is kept, as onReceivedHttpError compares it to a request path.
                _loadingPage = Uri.parse(url).getPath();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Each page finish that is not ignored decides the result: if the mode's final
                // segments include, say, Home, a finish at .../Home reports true, and a finish at
                // any other unlisted page reports false.
                boolean isFinished = false;
                boolean isIgnored = false;

                Uri uri = Uri.parse(url);

                if (uri != null) {
                    //Only the mode's expected final pages count as success; pages in the ignore list are intermediate and don't fire the callback
                    if (mode.getLastPathSegments() != null) {
                        for (String segment : mode.getLastPathSegments()) {
                            isFinished = isFinished || isLastPathSegment(uri, segment);
                        }
                    }

                    if (mode.getIgnorePathSegments() != null) {
                        for (String segment : mode.getIgnorePathSegments()) {
                            isIgnored = isIgnored || isLastPathSegment(uri, segment);

                            if (isIgnored) {
                                break;
                            }
                        }
                    }

                    if (!isIgnored) {
                        fireCallback(isFinished);

                        // The view is destroyed once the result is set, but _webViewReference
                        // keeps pointing at it until the next call replaces it.
                        view.destroy();
                    }
                } else {
                    fireCallback(false);
                    view.destroy();
                }
            }
        });

        // An explicit directUrl is loaded even while the jump-token lock is held; the lock blocks
        // only URLs this method would look up or fetch.
        if (!StringUtils.isNullOrWhiteSpace(directUrl)) {
            // Every GET load carries the shared extra headers from HttpHeaderFieldsManager.
            _webViewReference.loadUrl(directUrl, HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
        } else if (_hasJumpTokenLock) {
            callback.onComplete(false);
        } else {
            if (useDirectUrl) {
                // A cached URL is loaded without asking the server, so per-call parameters are not
                // sent in this case.
                if (mode.hasCachedDirectUrl()) {
                    String cachedRedirectURL = mode.getCachedRedirectURL();
                    _webViewReference.loadUrl(cachedRedirectURL, HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
                } else {
                    //Fall back to an empty parameter list
                    final ArrayList<Parameter> tempParameters = (parameters == null) ? new ArrayList<Parameter>() : parameters;
                    IWebService<GetMyChartUrlResponse> webServiceRequest = WebSessionWebServiceAPIHelper.requestMyChartUrl(new MyChartWebArgs(userContext, patientContext, mode.getMode(), tempParameters));
                    if (webServiceRequest != null) {
                        webServiceRequest.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                            @Override
                            public void onWebServiceComplete(GetMyChartUrlResponse response) {
                                if (!StringUtils.isNullOrWhiteSpace(response.getRedirectURL())) {
                                    // Caching before loading lets later calls for the same mode
                                    // skip the request until clearCachedDirectUrls runs on a
                                    // context change or a new setup.
                                    if (!sDoNotCacheDirectUrls) {
                                        mode.cacheDirectUrl(response.getRedirectURL());
                                    }

                                    // The view may have been cleared by onQueueTimeout while the
                                    // request ran; then nothing loads and no result is reported
                                    // from here.
                                    if (_webViewReference != null) {
                                        _webViewReference.loadUrl(response.getRedirectURL(), HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
                                    }
                                } else {
                                    callback.onComplete(false);
                                }
                            }
                        }).setErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException ex) {
                                callback.onComplete(false);
                            }
                        }).run();
                    } else {
                        callback.onComplete(false);
                    }
                }
            } else {
                //Log in through a login token, either posted or loaded
                IWebService<GetLoginTokenResponse> webServiceRequest = WebSessionWebServiceAPIHelper.getLoginToken(new MyChartWebArgs(userContext, patientContext, mode.getMode(), new ArrayList<Parameter>()));
                if (webServiceRequest != null) {
                    webServiceRequest.setCompleteListener(new OnWebServiceCompleteListener<GetLoginTokenResponse>() {
                        @Override
                        public void onWebServiceComplete(GetLoginTokenResponse response) {
                            if (_webViewReference != null) {
                                // An SSO post sends the encoded form data as the body through
                                // postUrl, which takes no header map, so only GET redirects carry
                                // the extra headers; getBytes uses the default charset.
                                if (response.isSSOPost()) {
                                    _webViewReference.postUrl(response.getRedirectURL(), response.getUriEncodedSsoPostData().getBytes());
                                } else {
                                    _webViewReference.loadUrl(response.getRedirectURL(), HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
                                }
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException ex) {
                            callback.onComplete(false);
                        }
                    }).run();
                } else {
                    callback.onComplete(false);
                }
            }
        }
    }

    /**
     * Case-insensitive match on the final segment only. Example: .../app/Logout matches logout,
     * while a URL with no path gives no segment and returns false.
     */
    private boolean isLastPathSegment(Uri url, String segment) {
        String lastPath = url.getLastPathSegment();

        if (StringUtils.isNullOrWhiteSpace(lastPath)) {
            return false;
        }

        return (lastPath.equalsIgnoreCase(segment));
    }

    /**
     * Posted once per cycle by startKeepAliveEvents; it queues one KEEP_ALIVE event for the cached
     * user and patient and posts nothing itself, so returning early ends the chain.
     */
    private Runnable _keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            Context context = _weakContext.get();
            IPEUser user = (_currentSessionUser != null) ? _currentSessionUser.getUser() : null;

            if (user == null) {
                return;
            }

            //If we have no session set up or if our user is no longer considered active - we cancel the MyChartWeb sessions keep alives.
            if (context == null || !WebSessionManager.hasSessionSetUp() || user.isTimeout()) {
                return;
            }

            queueEvent(context, WebSessionEvent.getKeepAliveEvent(_currentSessionUser, _currentSessionPatient));
        }
    };

    /**
     * Posted by addQueueCompleteListener when a waiter asks for a timeout.
     */
    private Runnable _queueTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onQueueTimeout();
        }
    };

    /**
     * Compares against the cached session. Example: with U and P cached, U with patient Q is new,
     * U with P is not, and U with a null patient is new.
     */
    private boolean isNewContext(UserContext user, PatientContext patient) {
        //A null user or patient only matches a null cached user or patient
        boolean isNewUser = (user == null) ? _currentSessionUser != null : !user.isSameUser(_currentSessionUser);
        boolean isNewPatient = (patient == null) ? _currentSessionPatient != null : !patient.isSamePatient(_currentSessionPatient);

        return isNewUser || isNewPatient;
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates the instance, so every
     * keep-alive and timeout runnable runs on that thread.
     */
    private Handler _handler = new Handler();

    /**
     * An idle queue outside login setup answers true at once; otherwise the waiter is stored and
     * answered later by notifyQueueListeners. Only the first timed waiter arms the timer, and
     * later ones share its deadline.
     */
    private synchronized void addQueueCompleteListener(IWebSessionEventListener listener, boolean enableTimeout) {
        if (_currentlyProcessingEvent == null && _eventQueue.size() == 0 && !_isSettingUpSession) {
            listener.onComplete(true);
        } else {
            _listenersForEventQueue.add(new WeakReference<>(listener));

            if (!_queueTimeoutTimerActive && enableTimeout) {
                _queueTimeoutTimerActive = true;
                _handler.postDelayed(_queueTimeoutRunnable, MAX_QUEUE_TIMEOUT);
            }
        }
    }

    /**
     * Fires MAX_QUEUE_TIMEOUT after a timed waiter registered if no event finished in between. The
     * reset drops the session, so a later launch needs a fresh setup or switch event, and waiters
     * are still told true.
     */
    private synchronized void onQueueTimeout() {
        //On timeout, shut down the web view and reset all session state
        if (_webViewReference != null) {
            _webViewReference.stopLoading();           //Stop loading any outstanding pages
            _webViewReference.destroy();               //Destroy the web view
            _webViewReference = null;                  //Clear out the WebView reference
        }

        setCurrentSessionCache(null, null);         //Clean up everything we know to be tracking

        _handler.removeCallbacks(_keepAliveRunnable);

        _currentlyProcessingEvent = null;           //Dump the current event
        _eventQueue.clear();                        //Dump everything from our queue

        notifyQueueListeners();
        _queueTimeoutTimerActive = false;           //Disable the timeout
        _handler.removeCallbacks(_queueTimeoutRunnable);    //Remove the timeout task
    }

    /**
     * Runs after the login cookie wipe. If the INIT event is still running, waiters stay stored
     * and are released when the queue drains.
     */
    private synchronized void finishSessionSetup() {
        _isSettingUpSession = false;
        if (_currentlyProcessingEvent == null && _eventQueue.size() == 0) {
            _handler.removeCallbacks(_queueTimeoutRunnable);
            _queueTimeoutTimerActive = false;
            notifyQueueListeners();
        }
    }

    /**
     * The lock lasts until endJumpTokenLaunchLock or the next session cleanup, and keep-alives are
     * not restarted when it ends.
     */
    private synchronized void startJumpTokenLock() {
        _hasJumpTokenLock = true;
        //We should stop the keep alive during jump token lock times so we don't accidentally issue a keep alive during the process
        _handler.removeCallbacks(_keepAliveRunnable);
    }

    private synchronized void endJumpTokenLock() {
        _hasJumpTokenLock = false;
    }


    /**
     * Does nothing without an existing session. If the given user or patient differs from the
     * cached pair, the cache swap clears _logoutRequest, so a SET_UP_LOGOUT event is queued for
     * the new pair; whenever a session exists, the keep-alive timer restarts.
     */
    private synchronized void maintainCurrentSessionSetupManual(Context context, UserContext user, PatientContext patient) {
        //Keep the existing session for the given user and patient, set up logout if needed and restart keep alives
        if (hasSessionSetUp()) {
            setCurrentSessionCache(user, patient);
            if (_logoutRequest == null) {
                queueEvent(context, WebSessionEvent.getSetUpLogoutEvent(user, patient));

            }
            startKeepAliveEvents(context);
        }
    }

    /**
     * Only queues a cleanup; once it runs hasSessionSetUp is false, so canUseDirectUrl refuses
     * direct URLs until a new session is set up.
     */
    private synchronized void prepareForWebSessionUse(Context context, UserContext userContext, PatientContext patientContext) {
        if (hasSessionSetUp() && isNewContext(userContext, patientContext)) {
            queueEvent(context, WebSessionEvent.getCleanUpEvent(_currentSessionUser, _currentSessionPatient));
        }
    }

    /**
     * The check only skips a redundant write; the flag is never cleared on this instance.
     */
    private synchronized void clientLogoutStarted(){
        if(!_clientLogoutStarted.get()) {
            _clientLogoutStarted.set(true);
        }
    }

    /**
     * success is false when a step was refused or failed, while queue waiters are always answered
     * with true, even after a timeout.
     */
    public interface IWebSessionEventListener {
        void onComplete(boolean success);
    }

    // Content below this is for debugging purposes only

    public static void DONOTUSEdebugClearLogoutRequest() {
        // Returns without creating an instance, unlike getInstance. With the URL cleared,
        // maintainCurrentSessionSetup queues a new logout setup.
        if (_instance == null) {
            return;
        }

        _instance._logoutRequest = null;
    }

    /**
     * Static and never reset, so it also applies to instances created by later logins.
     */
    public static void DONOTUSEdebugSetNoCache() {
        WebSessionManager.sDoNotCacheDirectUrls = true;
    }

    /**
     * Takes seconds, clamps them to 1 through 60 and stores milliseconds. Example: 0 becomes 1 and
     * then 1000, and 90 becomes 60 and then 60000. The new interval applies from the next
     * scheduled ping.
     */
    public static void DONOTUSEdebugSetKeepAlive(long time) {
        if (time < 1) {
            time = 1;
        } else if (time > 60) {
            time = 60;
        }

        time *= 1000;

        KEEPALIVE_PING = time;
    }

    /**
     * Clears only the cached user and patient; the queue, timers, logout URL and cached direct
     * URLs remain, and the next keep-alive run finds no user and ends the chain.
     */
    public static void debugToolTipClearSession() {
        if (_instance == null) {
            return;
        }

        _instance._currentSessionUser = null;
        _instance._currentSessionPatient = null;
    }

    public static String getDebugStatusForManager() {
        return getDebugStatus();
    }

    /**
     * Builds one labelled line per item, lists each queued event as type, user context and patient
     * context, and ends with the waiter count and timer flag, for example Has Queue Timer(2):
     * true.
     */
    private static synchronized String getDebugStatus() {
        StringBuilder sb = new StringBuilder();

        //User Context
        sb.append("Current Session User: ");
        // A missing context or user object prints None instead of failing.
        if (getInstance()._currentSessionUser != null && getInstance()._currentSessionUser.getUser() != null) {
            sb.append(getInstance()._currentSessionUser.getUser().getIdentifier());
        } else {
            sb.append("None");
        }
        sb.append("\n");

        //Patient Context
        sb.append("Current Session Patient: ");
        if (getInstance()._currentSessionPatient != null && getInstance()._currentSessionPatient.getPatient() != null) {
            sb.append(getInstance()._currentSessionPatient.getPatient().getIdentifier());
        } else {
            sb.append("None");
        }
        sb.append("\n");

        //Current Event
        sb.append("Current Event: ");
        // The contexts are appended through their toString output.
        sb.append(getInstance()._currentlyProcessingEvent == null ? "NA" : getInstance()._currentlyProcessingEvent.getEventType().toString() + ", " + getInstance()._currentlyProcessingEvent.getUserContext() + ", " + getInstance()._currentlyProcessingEvent.getPatientContext());
        sb.append("\n");

        sb.append("Current Event Queue: ");
        sb.append("\n");
        //Current Event Queue
        for (WebSessionEvent event : getInstance()._eventQueue) {
            sb.append("Event: ");
            sb.append(event.getEventType().toString());
            sb.append(", ");
            sb.append(event.getUserContext());
            sb.append(", ");
            sb.append(event.getPatientContext());
            sb.append("\n");
        }

        //Has Jump Token Lock
        sb.append("Has Jump Creation Lock: ");
        sb.append(getInstance()._hasJumpTokenLock);
        sb.append("\n");

        //Has Logout Request
        sb.append("Has Logout Request: ");
        sb.append(getInstance()._logoutRequest == null ? "No" : "Yes");
        sb.append("\n");

        //Queue Timeout Timer
        sb.append("Has Queue Timer(").append(getInstance()._listenersForEventQueue.size()).append("): ");
        sb.append(getInstance()._queueTimeoutTimerActive);

        return sb.toString();
    }
}
