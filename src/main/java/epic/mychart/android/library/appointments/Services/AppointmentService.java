/*
 * Static entry points for the appointment web services, plus feature-flag checks read from
 * AppSession. Each call builds a CustomAsyncTask in the shared namespace, usually for the current
 * patient, and wraps the caller's callback or listener in a TaskCallback that maps success and
 * error onto it. The two past-visit calls share loadPastPage and differ only in how they shape the
 * page. The cancel and wait-list calls first build an XML request body; if building it fails they
 * report failure without sending anything, and after a successful POST they still check the reply
 * before reporting success.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SchedulingType;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.XmlBuilder;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The appointment web services: future and past visits, visit details, wait-list offers, and
 * what the patient may do with a visit.
 */
public final class AppointmentService {
    /**
     * Every task built in this class is sent in this namespace.
     */
    private static final CustomAsyncTask.Namespace NAMESPACE = CustomAsyncTask.Namespace.MyChart_2019_Service;

    /**
     * The four outcomes getCancellationType can return.
     */
    public enum AppointmentCancellationType {
        DIRECT,
        REQUEST,
        CALL,
        NONE
    }

    public enum ChangeAppointmentType {
        RESCHEDULE,
        CANCEL
    }

    public interface FutureAppointmentsCallback {
        void onFutureAppointmentsLoaded(FutureAppointmentsResponse response, List<OrganizationInfo> organizations);

        void onFutureAppointmentsFailed(HttpResponse error);
    }

    public interface IncrementalAppointmentsCallback {
        void onIncrementalAppointmentsLoaded(List<Appointment> appointments, List<IncrementalLoadingTracker> trackers,
                                             List<OrganizationInfo> organizations, boolean isRefreshCompleted);

        void onIncrementalAppointmentsFailed(HttpResponse error);
    }

    public interface PastAppointmentsCallback {
        void onPastAppointmentsLoaded(List<Appointment> appointments, String nextPageToken);

        void onPastAppointmentsFailed(HttpResponse error);
    }

    public interface RespondToOfferCallback {
        void onOfferResponded(RespondToOfferResponse response);

        void onOfferResponseFailed(HttpResponse error);
    }

    public interface RespondToOfferListener {
        void onSuccess(RespondToOfferResponse response);

        void onFailure(HttpResponse error);
    }

    public interface AppointmentDetailsListener {
        void onSuccess(Appointment appointment);

        void onFailure(HttpResponse error);
    }

    /**
     * Receives the reply as raw XML text instead of a parsed object.
     */
    public interface ResponseListener {
        void onResponse(String xml);

        void onError(HttpResponse error);
    }

    /** One page of past visits and the token of the next page (blank when there is none). */
    public static class PastAppointmentsResponse implements XmlParsable {
        /**
         * Both lists are filled by parse and stay empty when the reply has no Appointments or
         * OrgInfoList element.
         */
        private final List<Appointment> appointments = new ArrayList<>();
        private final List<OrganizationInfo> organizations = new ArrayList<>();
        /**
         * Holds the trimmed text of NextPageToken, or null when the reply has no such element.
         */
        private String nextPageToken;

        @Override
        public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
            // Reads events until isInTag reports the closing endTag. Known elements are matched by
            // name ignoring case, and any other event just advances the loop.
            int event = parser.next();
            while (XmlParserUtil.isInTag(parser, event, endTag)) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("Appointments".equalsIgnoreCase(tag)) {
                        appointments.addAll(XmlParserUtil.parseList(parser, "Appointment", tag, Appointment.class).getItems());
                    } else if ("OrgInfoList".equalsIgnoreCase(tag)) {
                        organizations.addAll(XmlParserUtil.parseList(parser, "OrganizationInfo", tag, OrganizationInfo.class).getItems());
                    } else if ("NextPageToken".equalsIgnoreCase(tag)) {
                        nextPageToken = parser.nextText().trim();
                    }
                }
                event = parser.next();
            }
        }
    }

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private AppointmentService() {
    }

    public static boolean isWaitListEnabled() {
        return AppSession.isFeatureEnabled("APPTWAITLIST");
    }

    public static boolean canLoadFutureAppointments() {
        return AppSession.isFeatureEnabled("APPTREVIEW");
    }

    /**
     * True when any one of the three flags is on.
     */
    public static boolean canLoadPastAppointments() {
        return AppSession.isFeatureEnabled("RECENTAPPTS") || AppSession.isFeatureEnabled("RECENTVISITS")
                || AppSession.isFeatureEnabled("ADMISSIONS");
    }

    /** Visits are scheduled on the portal's web pages when the patient may schedule. */
    public static SchedulingType getSchedulingType() {
        // Returns null, not some other type, when the flag is off; canWebSchedule compares with ==
        // and so handles that case.
        return AppSession.isFeatureEnabled("APPTSCHED") ? SchedulingType.WEB : null;
    }

    public static boolean canWebSchedule() {
        return getSchedulingType() == SchedulingType.WEB;
    }

    /**
     * Returns a fresh Date, taken at the moment of the call.
     */
    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * The checks run in order and the first match wins. An appointment that allows both direct
     * cancel and canCancel gives DIRECT. One that allows neither but has a department name gives
     * CALL. With none of the three it is NONE.
     */
    public static AppointmentCancellationType getCancellationType(Appointment appointment) {
        if (appointment.isCancelDirectAllowed()) {
            return AppointmentCancellationType.DIRECT;
        } else if (appointment.canCancel()) {
            return AppointmentCancellationType.REQUEST;
        } else if (appointment.hasDepartmentName()) {
            return AppointmentCancellationType.CALL;
        }
        return AppointmentCancellationType.NONE;
    }

    /**
     * The reply is parsed into FutureAppointmentsResponse; its organizations reach the callback
     * both inside result and as the second argument.
     */
    public static void getFutureAppointments(final FutureAppointmentsCallback callback) {
        CustomAsyncTask<FutureAppointmentsResponse> task = new CustomAsyncTask<>(new TaskCallback<FutureAppointmentsResponse>() {
            @Override
            public void onSuccess(FutureAppointmentsResponse result) {
                callback.onFutureAppointmentsLoaded(result, result.getOrganizations());
            }

            @Override
            public void onError(HttpResponse response) {
                callback.onFutureAppointmentsFailed(response);
            }
        });
        task.setNamespace(NAMESPACE);
        task.setPatientIndex(AppSession.getCurrentPatientIndex());
        task.executeForObject("appointments/future", null, FutureAppointmentsResponse.class, "GetFutureAppointmentsResponse", 0);
    }

    /** The future visits of the account at the index, as the server's XML. */
    public static void getFutureAppointments(int accountIndex, final ResponseListener listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                listener.onResponse(result);
            }

            @Override
            public void onError(HttpResponse response) {
                listener.onError(response);
            }
        });
        task.setNamespace(NAMESPACE);
        // Unlike the other calls, this one sets no patient index: the account index chooses whose
        // visits load, and the reply is handed over unparsed.
        task.executeForStringForAccount("appointments/future", accountIndex);
    }

    /**
     * pageToken is passed to the request unchanged.
     */
    public static void getPastAppointments(String pageToken, final PastAppointmentsCallback callback) {
        loadPastPage(pageToken, new TaskCallback<PastAppointmentsResponse>() {
            @Override
            public void onSuccess(PastAppointmentsResponse result) {
                // Reads the page's fields directly because PastAppointmentsResponse has no
                // getters; nextPageToken may be null here.
                callback.onPastAppointmentsLoaded(result.appointments, result.nextPageToken);
            }

            @Override
            public void onError(HttpResponse response) {
                callback.onPastAppointmentsFailed(response);
            }
        });
    }

    /**
     * The next page of past visits; the trackers hold the paging state of the organizations, an
     * empty list starts from the first page.
     */
    public static void getPastAppointmentsIncremental(List<IncrementalLoadingTracker> trackers, final IncrementalAppointmentsCallback callback) {
        // This default token is sent when trackers is empty or every tracker is complete.
        // Otherwise the first incomplete tracker's token is used, so with [complete, incomplete
        // "abc", incomplete "def"] the request carries "abc".
        String pageToken = "-1";
        for (IncrementalLoadingTracker tracker : trackers) {
            if (!tracker.isComplete()) {
                pageToken = tracker.getNextPageToken();
                break;
            }
        }
        loadPastPage(pageToken, new TaskCallback<PastAppointmentsResponse>() {
            @Override
            public void onSuccess(PastAppointmentsResponse result) {
                // The reply yields exactly one tracker, built on the first organization, or on a
                // new OrganizationInfo(false) when the reply lists none. The refresh is always
                // reported as completed.
                OrganizationInfo home = result.organizations.isEmpty() ? new OrganizationInfo(false) : result.organizations.get(0);
                IncrementalLoadingTracker tracker = new IncrementalLoadingTracker(home, result.nextPageToken);
                callback.onIncrementalAppointmentsLoaded(result.appointments, Collections.singletonList(tracker),
                        result.organizations, true);
            }

            @Override
            public void onError(HttpResponse response) {
                callback.onIncrementalAppointmentsFailed(response);
            }
        });
    }

    /**
     * The page token is the only argument sent with the request.
     */
    private static void loadPastPage(String pageToken, TaskCallback<PastAppointmentsResponse> callback) {
        CustomAsyncTask<PastAppointmentsResponse> task = new CustomAsyncTask<>(callback);
        task.setNamespace(NAMESPACE);
        task.setPatientIndex(AppSession.getCurrentPatientIndex());
        task.executeForObject("appointments/past", new String[]{pageToken}, PastAppointmentsResponse.class, "GetPastAppointmentsResponse", 0);
    }

    public static void getAppointmentDetails(String csn, boolean force, OrganizationInfo organization, final AppointmentDetailsListener listener) {
        CustomAsyncTask<Appointment> task = new CustomAsyncTask<>(new TaskCallback<Appointment>() {
            @Override
            public void onSuccess(Appointment result) {
                listener.onSuccess(result);
            }

            @Override
            public void onError(HttpResponse response) {
                listener.onFailure(response);
            }
        });
        task.setNamespace(NAMESPACE);
        task.setPatientIndex(AppSession.getCurrentPatientIndex());
        // A missing organization or organization id is sent as an empty string, so the argument
        // array always holds two strings.
        String orgId = organization == null || organization.getOrganizationId() == null ? "" : organization.getOrganizationId();
        task.executeForObject("appointments/details", new String[]{csn, orgId}, Appointment.class, "Appointment", 0);
    }

    public interface CancelAppointmentListener {
        void onCanceled();

        void onFailure(HttpResponse error);
    }

    /** Cancels the visit, or (request) asks the clinic to cancel it, with the patient's comment. */
    public static void cancelAppointment(Appointment appointment, boolean request, String comment, final CancelAppointmentListener listener) {
        String body;
        try {
            // The body is built up front. An IOException here is reported as a failure with an
            // empty HttpResponse, and no request goes out.
            XmlBuilder xml = new XmlBuilder(NAMESPACE);
            xml.startDocument();
            xml.startTag("CancelAppointmentRequest");
            xml.writeElement("Csn", appointment.getCsn());
            xml.writeElement("Request", Boolean.toString(request));
            // A null comment becomes an empty element, so the Comment element is always present.
            xml.writeElement("Comment", comment == null ? "" : comment);
            xml.endTag("CancelAppointmentRequest");
            xml.endDocument();
            body = xml.toString();
        } catch (IOException e) {
            listener.onFailure(new HttpResponse());
            return;
        }
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // A successful HTTP reply counts only if its Status element reads Success, in any
                // letter case. Anything else, including a missing Status, goes to onFailure with
                // an empty HttpResponse.
                if ("Success".equalsIgnoreCase(XmlParserUtil.getElementText(result, "Status"))) {
                    listener.onCanceled();
                } else {
                    listener.onFailure(new HttpResponse());
                }
            }

            @Override
            public void onError(HttpResponse response) {
                listener.onFailure(response);
            }
        });
        task.setNamespace(NAMESPACE);
        task.setPatientIndex(AppSession.getCurrentPatientIndex());
        task.executePost("appointments/cancel", body);
    }

    public static void respondToOffer(WaitListEntry entry, boolean accept, final RespondToOfferCallback callback) {
        // Adapts the callback style onto the listener overload below, so both styles share one
        // request path.
        respondToOffer(entry, accept, new RespondToOfferListener() {
            @Override
            public void onSuccess(RespondToOfferResponse response) {
                callback.onOfferResponded(response);
            }

            @Override
            public void onFailure(HttpResponse error) {
                callback.onOfferResponseFailed(error);
            }
        });
    }

    public static void respondToOffer(WaitListEntry entry, boolean accept, final RespondToOfferListener listener) {
        String body;
        try {
            XmlBuilder xml = new XmlBuilder(NAMESPACE);
            xml.startDocument();
            xml.startTag("RespondToOfferRequest");
            xml.writeElement("EntryID", entry.getId());
            // Written as the text true or false.
            xml.writeElement("Accept", Boolean.toString(accept));
            xml.endTag("RespondToOfferRequest");
            xml.endDocument();
            body = xml.toString();
        } catch (IOException e) {
            listener.onFailure(new HttpResponse());
            return;
        }
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // onSuccess receives any reply that parses, including one whose status is Failure,
                // so callers have to check getStatus. Only a reply that fails to parse (null) goes
                // to onFailure.
                RespondToOfferResponse response = XmlParserUtil.parse(result, "RespondToOfferResponse", RespondToOfferResponse.class);
                if (response != null) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailure(new HttpResponse());
                }
            }

            @Override
            public void onError(HttpResponse response) {
                listener.onFailure(response);
            }
        });
        task.setNamespace(NAMESPACE);
        task.setPatientIndex(AppSession.getCurrentPatientIndex());
        task.executePost("appointments/waitlist/respond", body);
    }
}
