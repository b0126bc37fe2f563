package epic.mychart.android.library.utilities;

import android.os.AsyncTask;

import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.prelogin.AuthenticationService;

/**
 * Runs one portal web-service call off the main thread with {@link MyChartWebClient} and hands
 * the result to its {@link TaskCallback} on the main thread.
 */
public class CustomAsyncTask<T> extends AsyncTask<Void, Void, HttpResponse> {

    /**
     * The web-service sets; each has its own path segment and XML namespace.
     */
    public enum Namespace {
        /**
         * Each constant gives, for example, "mobile/2010" as the path and
         * "urn:mychart:mobile:2010" as the namespace.
         */
        MyChart_2010_Service("2010"),
        MyChart_2011_Service("2011"),
        MyChart_2014_Service("2014"),
        MyChart_2015_Service("2015"),
        MyChart_2016_Service("2016"),
        MyChart_2019_Service("2019");

        private final String year;

        Namespace(String year) {
            this.year = year;
        }

        /**
         * The path segment after the server URL, e.g. "mobile/2010".
         */
        public String get() {
            return "mobile/" + year;
        }

        public String getXmlNamespace() {
            return "urn:mychart:mobile:" + year;
        }
    }

    private interface Call {
        void run(MyChartWebClient client);
    }

    /**
     * Set when a call is refused for an expired session; cleared by the next login.
     */
    public static boolean sessionExpired;

    private final TaskCallback<T> callback;
    /**
     * Requests use 2010 unless setNamespace is called before an execute method.
     */
    private Namespace namespace = Namespace.MyChart_2010_Service;
    /**
     * This is read on the background thread when the call runs, not when the execute method is
     * called.
     */
    private int patientIndex = -1;
    private Call call;
    private Class<?> resultType;

    public CustomAsyncTask(TaskCallback<T> callback) {
        this.callback = callback;
    }

    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
    }

    /** The calls below are made for the patient at the index in the patient-access list; -1: the user. */
    public void setPatientIndex(int patientIndex) {
        this.patientIndex = patientIndex;
    }

    private void start(Class<?> resultType, Call call) {
        this.resultType = resultType;
        this.call = call;
        // The thread-pool executor lets tasks run side by side instead of one at a time. An
        // AsyncTask can run only once, so each task takes a single execute call.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void executeLogin(final String username, final String password, final String orgId, final String websiteName, boolean shouldContinue) {
        // A non-empty website name is sent in place of the org id.
        start(AuthenticationService.LoginResult.class, client -> client.authenticate(username, password, websiteOrOrg(websiteName, orgId), true, orgId, false));
    }

    public void executeChangedLogin(final String username, final String password, final String orgId, final String websiteName) {
        executeLogin(username, password, orgId, websiteName, true);
    }

    public void executeBrandedLogin(final String username, final String password, boolean changedLogin, final String orgId, final String websiteName) {
        executeLogin(username, password, orgId, websiteName, true);
    }

    /**
     * A passcode or biometric login: the stored credentials are sent as a device login.
     */
    public void executeSecondaryLogin(final String username, final String password, final String orgId, final String websiteName) {
        // Compared with executeLogin, this passes false where that passes true, and adds the
        // options true and false.
        start(AuthenticationService.LoginResult.class, client -> client.authenticateWithOptions(username, password,
                websiteOrOrg(websiteName, orgId), false, orgId, false, true, false));
    }

    public void executeGetPatientAccesses() {
        start(AuthenticationService.LoginResult.class, MyChartWebClient::loadPatientAccesses);
    }

    public void executeLoadPhonebook() {
        start(Object.class, MyChartWebClient::loadPhonebook);
    }

    public void executeLoadOrganization(final String orgId) {
        // The namespace is captured now, so a later setNamespace does not change this request.
        final Namespace ns = namespace;
        // The organization is always loaded with index -1, whatever the patient index is.
        start(String.class, client -> client.requestService("organization", -1, new String[]{orgId}, ns));
    }

    public <X extends XmlParsable> void executeForObject(final String function, final String[] params, final Class<X> type, final String rootTag, int timeout) {
        final Namespace ns = namespace;
        start(type, client -> client.requestAndParse(function, params, type, rootTag, patientIndex, ns));
    }

    public void executeForString(final String function, int timeout) {
        final Namespace ns = namespace;
        start(String.class, client -> client.requestService(function, patientIndex, null, ns));
    }

    /** A GET for the account at the index in the patient-access list. */
    public void executeForStringForAccount(final String function, final int accountIndex) {
        final Namespace ns = namespace;
        // This uses the given account index instead of the task's patient index.
        start(String.class, client -> client.requestService(function, accountIndex, null, ns));
    }

    public void executePost(final String function, final String body) {
        final Namespace ns = namespace;
        start(String.class, client -> client.sendRequest(function, body, patientIndex, ns));
    }

    private static String websiteOrOrg(String websiteName, String orgId) {
        return StringHelper.isNullOrEmpty(websiteName) ? orgId : websiteName;
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        // Each task builds its own client, tagged with this object's class simple name.
        MyChartWebClient client = new MyChartWebClient(getClass().getSimpleName());
        try {
            call.run(client);
        } catch (RuntimeException e) {
            client.getResult().setException(e);
        }
        return client.getResult();
    }

    /**
     * A login-type call always reports its LoginResult as a success; other calls succeed when
     * the reply came back and holds a body of the expected type.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(HttpResponse response) {
        // A 401 sets the flag even when there is no callback. Nothing here clears it.
        if (response.getStatusCode() == 401) {
            sessionExpired = true;
        }
        if (callback == null) {
            return;
        }
        Object body = response.getResponseBody();
        // A LoginResult body goes to onSuccess even when the reply was not successful, so the
        // callback must check its content.
        if (body instanceof AuthenticationService.LoginResult && resultType == AuthenticationService.LoginResult.class) {
            callback.onSuccess((T) body);
        } else if (response.isSuccessful() && body != null && resultType.isInstance(body)) {
            callback.onSuccess((T) body);
        } else {
            callback.onError(response);
        }
    }
}
