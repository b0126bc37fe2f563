// Stand-in for the portal's appointment and video-visit services the library calls (XML): future
// and past (paged) visits, visit details, wait-list offers, cancellations, the video session, and
// the organization's features visits link to.
// Visits come from stubs/data/appointments.json (times relative to now); each sign-in ticket sees
// its own copy of them, changed by its calls.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppointmentRoutes {
    private static final String BASE = "/MyChart/mobile/2019/";
    private static final Pattern SERVICE = Pattern.compile("(?:(\\d+)/)?(appointments|telemedicine)/(.*)");

    /** The visits as each ticket's calls left them: ticket -> patient id -> visits. */
    private static final Map<String, Map<String, List<JsonObject>>> VISITS = new ConcurrentHashMap<>();
    /** Video sessions started: session id -> CSN. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    private AppointmentRoutes() {
    }

    public static void register() {
        StubServer.route(BASE, AppointmentRoutes::handle);
        StubServer.route("/MyChart/mobile/2014/customFeatures", AppointmentRoutes::customFeatures);
    }

    /** The organization's features that visits link to (a visit names them in AdditionalActions). */
    private static boolean customFeatures(StubServer.Request request, StubServer.Response response) throws IOException {
        if (LibraryRoutes.userOf(request) == null) {
            response.send(401, "text/plain", "not signed in");
            return true;
        }
        StringBuilder xml = new StringBuilder("<ArrayOfCustomFeature>");
        for (JsonElement element : data().getAsJsonArray("customFeatures")) {
            JsonObject feature = element.getAsJsonObject();
            String url = feature.get("url").getAsString();
            xml.append("<CustomFeature>").append(tag("ID", feature.get("id").getAsString()))
                    .append(tag("Name", feature.get("name").getAsString()))
                    .append(tag("Url", url.startsWith("/") ? StubServer.baseUrl() + url : url)).append("</CustomFeature>");
        }
        return xml(response, xml.append("</ArrayOfCustomFeature>").toString());
    }

    private static boolean handle(StubServer.Request request, StubServer.Response response) throws IOException {
        Matcher matcher = SERVICE.matcher(request.path.substring(BASE.length()));
        if (!matcher.matches()) {
            return false;
        }
        String patientId = patientOf(request, matcher.group(1));
        if (patientId == null) {
            response.send(401, "text/plain", "not signed in");
            return true;
        }
        Map<String, List<JsonObject>> visits = visits(request);
        String[] call = matcher.group(3).split("/");
        if (matcher.group(2).equals("telemedicine")) {
            return telemedicine(visits, call, response, patientId);
        }
        switch (call[0]) {
            case "future":
                return future(visits, patientId, response);
            case "past":
                return past(visits, patientId, call.length > 1 ? call[1] : "-1", response);
            case "details":
                JsonObject visit = visit(visits, patientId, call.length > 1 ? call[1] : "");
                return xml(response, visit == null ? "<Appointment></Appointment>" : appointment(visit, "Appointment"));
            case "cancel":
                return cancel(visits, patientId, request.body, response);
            case "waitlist":
                return respondToOffer(visits, patientId, request.body, response);
            default:
                return false;
        }
    }

    /** The ticket's copy of the visits, read from the data on its first call. */
    private static synchronized Map<String, List<JsonObject>> visits(StubServer.Request request) throws IOException {
        String authorization = String.valueOf(request.header("Authorization"));
        String[] parts = authorization.replace("MyChart ", "").split(":");
        String ticket = parts.length == 3 ? parts[1] : authorization;
        Map<String, List<JsonObject>> visits = VISITS.get(ticket);
        if (visits == null) {
            visits = new ConcurrentHashMap<>();
            VISITS.put(ticket, visits);
            JsonObject byPatient = data().getAsJsonObject("appointments");
            for (Map.Entry<String, JsonElement> entry : byPatient.entrySet()) {
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    list.add(element.getAsJsonObject().deepCopy());
                }
                visits.put(entry.getKey(), list);
            }
        }
        return visits;
    }

    private static JsonObject visit(Map<String, List<JsonObject>> visits, String patientId, String csn) throws IOException {
        for (JsonObject visit : visits.getOrDefault(patientId, new ArrayList<>())) {
            if (visit.get("csn").getAsString().equals(csn)) {
                return visit;
            }
        }
        return null;
    }

    /** A visit has ended once its time plus its duration has passed. */
    private static boolean ended(JsonObject visit) {
        return minutes(visit) + visit.get("durationMinutes").getAsLong() < 0;
    }

    private static long minutes(JsonObject visit) {
        return visit.get("minutesFromNow").getAsLong();
    }

    /** The visits not yet ended, soonest first, with the wait-list entries that offer earlier times. */
    private static boolean future(Map<String, List<JsonObject>> visits, String patientId, StubServer.Response response) throws IOException {
        List<JsonObject> upcoming = new ArrayList<>();
        for (JsonObject visit : visits.getOrDefault(patientId, new ArrayList<>())) {
            if (!ended(visit) && !bool(visit, "canceled")) {
                upcoming.add(visit);
            }
        }
        upcoming.sort(Comparator.comparingLong(AppointmentRoutes::minutes));
        StringBuilder xml = new StringBuilder("<GetFutureAppointmentsResponse><Appointments>");
        StringBuilder entries = new StringBuilder("<WaitListEntries>");
        for (JsonObject visit : upcoming) {
            xml.append(appointment(visit, "Appointment"));
            if (visit.has("waitList")) {
                JsonObject entry = visit.getAsJsonObject("waitList");
                entries.append("<WaitListEntry>").append(tag("ID", entry.get("id").getAsString()))
                        .append(tag("Csn", visit.get("csn").getAsString()))
                        .append(tag("OfferID", entry.get("offerId").getAsString()))
                        .append(tag("OfferDateTime", iso(entry.get("offerMinutesFromNow").getAsLong()))).append("</WaitListEntry>");
            }
        }
        xml.append("</Appointments>").append(entries).append("</WaitListEntries></GetFutureAppointmentsResponse>");
        return xml(response, xml.toString());
    }

    /** The ended visits, latest first, a page at a time; "-1" asks for the first page. */
    private static boolean past(Map<String, List<JsonObject>> visits, String patientId, String pageToken, StubServer.Response response) throws IOException {
        List<JsonObject> ended = new ArrayList<>();
        for (JsonObject visit : visits.getOrDefault(patientId, new ArrayList<>())) {
            if (ended(visit)) {
                ended.add(visit);
            }
        }
        ended.sort(Comparator.comparingLong(AppointmentRoutes::minutes).reversed());
        int start = pageToken.equals("-1") ? 0 : Integer.parseInt(pageToken);
        int end = Math.min(ended.size(), start + data().get("pastPageSize").getAsInt());
        StringBuilder xml = new StringBuilder("<GetPastAppointmentsResponse><Appointments>");
        for (JsonObject visit : ended.subList(Math.min(start, end), end)) {
            xml.append(appointment(visit, "Appointment"));
        }
        xml.append("</Appointments>").append(tag("NextPageToken", end < ended.size() ? String.valueOf(end) : ""));
        return xml(response, xml.append("</GetPastAppointmentsResponse>").toString());
    }

    /** A direct cancellation cancels the visit; a request marks it as asked to be canceled. */
    private static boolean cancel(Map<String, List<JsonObject>> visits, String patientId, String body, StubServer.Response response) throws IOException {
        JsonObject visit = visit(visits, patientId, String.valueOf(value(body, "Csn")));
        boolean request = Boolean.parseBoolean(value(body, "Request"));
        boolean allowed = visit != null && !bool(visit, "canceled") && bool(visit, request ? "cancelRequest" : "cancelDirect");
        if (allowed) {
            visit.addProperty(request ? "cancelRequestSent" : "canceled", true);
        }
        return xml(response, "<CancelAppointmentResponse>" + tag("Status", allowed ? "Success" : "Failure") + "</CancelAppointmentResponse>");
    }

    /** Accepting moves the visit to the offered time; either answer ends the offer. */
    private static boolean respondToOffer(Map<String, List<JsonObject>> visits, String patientId, String body, StubServer.Response response) throws IOException {
        String entryId = value(body, "EntryID");
        boolean accept = Boolean.parseBoolean(value(body, "Accept"));
        for (JsonObject visit : visits.getOrDefault(patientId, new ArrayList<>())) {
            if (visit.has("waitList") && visit.getAsJsonObject("waitList").get("id").getAsString().equals(entryId)) {
                JsonObject entry = visit.getAsJsonObject("waitList");
                visit.remove("waitList");
                if (accept) {
                    visit.addProperty("minutesFromNow", entry.get("offerMinutesFromNow").getAsLong());
                }
                return xml(response, "<RespondToOfferResponse>" + tag("Status", "Success")
                        + tag("OfferStatus", accept ? "Accepted" : "Declined")
                        + (accept ? appointment(visit, "Appointment") : "") + "</RespondToOfferResponse>");
            }
        }
        return xml(response, "<RespondToOfferResponse>" + tag("Status", "Failure") + tag("OfferStatus", "Expired") + "</RespondToOfferResponse>");
    }

    /** Provider status, starting and ending the video session of a visit. */
    private static boolean telemedicine(Map<String, List<JsonObject>> visits, String[] call, StubServer.Response response, String patientId) throws IOException {
        JsonObject visit = visit(visits, patientId, call.length > 1 ? call[1] : "");
        if (visit == null || !bool(visit, "telemedicine")) {
            return false;
        }
        switch (call[0]) {
            case "providerStatus":
                return xml(response, "<GetProviderStatusResponse>" + tag("IsProviderReady", String.valueOf(bool(visit, "providerReady")))
                        + "</GetProviderStatusResponse>");
            case "init":
                if (!bool(visit, "canJoinVideoVisit")) {
                    return xml(response, "<InitVideoResponse>" + tag("Success", "false") + tag("CannotJoinReason", "3") + "</InitVideoResponse>");
                }
                String session = UUID.randomUUID().toString();
                SESSIONS.put(session, visit.get("csn").getAsString());
                return xml(response, "<InitVideoResponse>" + tag("Success", "true") + tag("SessionID", session) + "</InitVideoResponse>");
            case "end":
                boolean ended = call.length > 2 && SESSIONS.remove(call[2]) != null;
                return xml(response, tag("boolean", String.valueOf(ended)));
            default:
                return false;
        }
    }

    /** One visit in the appointment service's XML. */
    private static String appointment(JsonObject visit, String element) throws IOException {
        JsonObject department = data().getAsJsonObject("departments").getAsJsonObject(visit.get("department").getAsString());
        long minutes = minutes(visit);
        // the visit's time as it shows: in the department's zone, a video visit in the patient's (this machine's)
        SimpleDateFormat dat = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
        dat.setTimeZone(bool(visit, "telemedicine") ? TimeZone.getDefault() : TimeZone.getTimeZone(department.get("timezone").getAsString()));
        StringBuilder xml = new StringBuilder("<").append(element).append(">")
                .append(tag("Csn", visit.get("csn").getAsString()))
                .append(tag("VisitType", visit.get("visitType").getAsString()))
                .append(tag("DateTime", iso(minutes)))
                .append(tag("Dat", dat.format(at(minutes))))
                .append(tag("DurationMinutes", visit.get("durationMinutes").getAsString()))
                .append("<PrimaryDepartment>").append(tag("ID", department.get("id").getAsString()))
                .append(tag("Name", department.get("name").getAsString()))
                .append(tag("Latitude", department.get("latitude").getAsString()))
                .append(tag("Longitude", department.get("longitude").getAsString()))
                .append(tag("TimeZone", department.get("timezone").getAsString())).append("</PrimaryDepartment>")
                .append("<Provider>").append(tag("Name", visit.get("provider").getAsString())).append("</Provider>")
                .append(tag("CancelDirectAllowed", String.valueOf(bool(visit, "cancelDirect") && !bool(visit, "canceled"))))
                .append(tag("CancelRequestAllowed", String.valueOf(bool(visit, "cancelRequest") && !bool(visit, "cancelRequestSent"))))
                .append(tag("CancelRequestSent", String.valueOf(bool(visit, "cancelRequestSent"))))
                .append(tag("IsCanceled", String.valueOf(bool(visit, "canceled"))))
                .append(tag("CanReschedule", String.valueOf(bool(visit, "canReschedule"))))
                .append(tag("HasMoAvs", String.valueOf(bool(visit, "hasMoAvs"))))
                .append(tag("IsTelemedicine", String.valueOf(bool(visit, "telemedicine"))))
                .append(tag("CanJoinVideoVisit", String.valueOf(bool(visit, "canJoinVideoVisit"))));
        if (visit.has("waitingRoom")) {
            xml.append(tag("WaitingRoomFdiId", visit.get("waitingRoom").getAsString()));
        }
        if (visit.has("eCheckInStatus")) {
            xml.append(tag("ECheckInStatus", visit.get("eCheckInStatus").getAsString()));
        }
        if (visit.has("links")) {
            xml.append("<AdditionalActions>");
            for (JsonElement link : visit.getAsJsonArray("links")) {
                xml.append(tag("string", link.getAsString()));
            }
            xml.append("</AdditionalActions>");
        }
        xml.append(items("ECheckInSteps", "ECheckInStep", visit.getAsJsonArray("eCheckInSteps")))
                .append(items("Questionnaires", "Questionnaire", visit.getAsJsonArray("questionnaires")));
        if (visit.has("copay")) {
            JsonObject copay = visit.getAsJsonObject("copay");
            xml.append("<Copay>").append(tag("Amount", copay.get("amount").getAsString()))
                    .append(tag("CanPay", String.valueOf(bool(copay, "canPay")))).append("</Copay>");
        }
        if (visit.has("arrival")) {
            JsonObject arrival = visit.getAsJsonObject("arrival");
            xml.append(tag("ShowOnlyArrivalTime", "true"))
                    .append(tag("ArrivalDateTime", iso(minutes - 15)))
                    .append(tag("ArrivalWindowStartDateTime", iso(minutes + arrival.get("windowStartMinutes").getAsLong())))
                    .append(tag("ArrivalWindowEndDateTime", iso(minutes + arrival.get("windowEndMinutes").getAsLong())))
                    .append(tag("SelfArrivalMechanism", arrival.get("mechanism").getAsString()))
                    .append(tag("IsUserInitiatedArrivalAllowed", "true"));
        }
        if (department.has("beacon")) {
            JsonObject beacon = department.getAsJsonObject("beacon");
            xml.append("<Location>").append(tag("BeaconUUID", beacon.get("uuid").getAsString()))
                    .append(tag("BeaconMajor", beacon.get("major").getAsString()))
                    .append(tag("BeaconMinor", beacon.get("minor").getAsString())).append("</Location>");
        }
        return xml.append("</").append(element).append(">").toString();
    }

    private static String items(String list, String item, JsonArray names) {
        if (names == null) {
            return "";
        }
        StringBuilder xml = new StringBuilder("<" + list + ">");
        for (JsonElement name : names) {
            xml.append("<").append(item).append(">").append(tag("Name", name.getAsString()))
                    .append(tag("IsCompleted", "false")).append("</").append(item).append(">");
        }
        return xml.append("</").append(list).append(">").toString();
    }

    /**
     * The patient the call is for: the signed-in user's patient at the index in the path, or the
     * user when the path names none.
     */
    private static String patientOf(StubServer.Request request, String index) throws IOException {
        String userId = LibraryRoutes.userOf(request);
        if (userId == null) {
            return null;
        }
        if (index == null) {
            return userId;
        }
        for (JsonElement element : CoreRoutes.record().getAsJsonArray("patients")) {
            JsonObject patient = element.getAsJsonObject();
            if (patient.get("index").getAsString().equals(index)) {
                return patient.get("id").getAsString();
            }
        }
        return null;
    }

    private static Date at(long minutesFromNow) {
        return new Date(System.currentTimeMillis() + minutesFromNow * 60000L);
    }

    private static String iso(long minutesFromNow) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(at(minutesFromNow));
    }

    private static JsonObject data() throws IOException {
        return new JsonParser().parse(StubServer.readData("appointments.json")).getAsJsonObject();
    }

    private static boolean bool(JsonObject object, String name) {
        return object.has(name) && object.get(name).getAsBoolean();
    }

    /** The text of the request element with that local name, or null. */
    private static String value(String xml, String name) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static boolean xml(StubServer.Response response, String body) {
        response.send(200, "text/xml; charset=utf-8", body);
        return true;
    }
}
