// Stand-in for the portal's component services (to-do, care team, test results, education,
// happening soon, problem list, home page menus and feed), answered from stubs/data/components.json
// (each patient's record, by patient id) and keeping what a call changes in memory.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ComponentsRoutes {
    private static final String BASE = "/MyChart/";
    /** A path of a patient's service: /MyChart/_<version>/<patient index>/<Area>/<Call>[/rest]. */
    private static final Pattern PATIENT_PATH = Pattern.compile("^/MyChart/_\\d+/(\\d+)/([A-Za-z]+)/([A-Za-z]+)(/.*)?$");
    /** A path of a user's service: /MyChart/_<version>/HomePage/<Call>. */
    private static final Pattern USER_PATH = Pattern.compile("^/MyChart/_\\d+/HomePage/([A-Za-z]+)$");
    /**
     * A date relative to now in the data: @+1d or @-2d10:30 or @+0d23:59:59 (days from today, and
     * a local time of that day) or @-5m (minutes from now).
     */
    private static final Pattern RELATIVE_DATE = Pattern.compile("^@([+-]\\d+)d(?:(\\d\\d):(\\d\\d)(?::(\\d\\d))?)?$|^@([+-]\\d+)m$");

    /** What calls changed, by patient id: the patient's record as it now is. */
    static final Map<String, JsonObject> RECORDS = new ConcurrentHashMap<>();

    private ComponentsRoutes() {
    }

    public static void register() {
        StubServer.route(BASE, ComponentsRoutes::handle);
    }

    private static boolean handle(StubServer.Request request, StubServer.Response response) throws IOException {
        Matcher user = USER_PATH.matcher(request.path);
        if (user.matches()) {
            return homePage(request, response, user.group(1));
        }
        Matcher matcher = PATIENT_PATH.matcher(request.path);
        if (!matcher.matches()) {
            return false;
        }
        String call = matcher.group(2) + "/" + matcher.group(3);
        String patientId = patientId(Integer.parseInt(matcher.group(1)));
        if (StubServer.userOf(request) == null || patientId == null) {
            return CoreRoutes.envelopeError(response, "Not signed in");
        }
        JsonObject record = record(patientId);
        if (!record.has(part(call))) {
            return CoreRoutes.envelopeError(response, "Not available for this patient");
        }
        JsonObject body = request.body.isEmpty() ? new JsonObject() : new JsonParser().parse(request.body).getAsJsonObject();
        switch (call) {
            case "ToDo/GetTasks":
                return answer(response, "Tasks", record.getAsJsonObject("todo").get("tasks"));
            case "ToDo/CreateTask":
                record.getAsJsonObject("todo").getAsJsonArray("tasks").add(createdTask(body));
                return CoreRoutes.envelope(response, null);
            case "ToDo/GetNotificationSettings":
                return answer(response, "Settings", record.getAsJsonObject("todo").get("settings"));
            case "ToDo/SaveNotificationSettings":
                record.getAsJsonObject("todo").add("settings", body.get("Settings"));
                return CoreRoutes.envelope(response, new JsonObject());
            case "CareTeam/GetCareTeam": {
                JsonObject careTeam = record.getAsJsonObject("careTeam");
                if (careTeam.has("failedOrganizations")) {
                    response.headers.put("X-Epic-FailedOrganizations", careTeam.get("failedOrganizations").toString());
                }
                return answer(response, "Providers", careTeam.get("providers"));
            }
            case "CareTeam/GetEncounterProviders":
                return answer(response, "Members", ofStay(record.getAsJsonObject("careTeam").getAsJsonObject("encounterProviders"), body, "CSN"));
            case "CareTeam/UpdateProviderStatus":
                for (JsonElement provider : record.getAsJsonObject("careTeam").getAsJsonArray("providers")) {
                    if (provider.getAsJsonObject().get("ID").equals(body.get("ProviderID"))) {
                        provider.getAsJsonObject().add("ProviderCareTeamStatus", body.get("Status"));
                        return CoreRoutes.envelope(response, null);
                    }
                }
                return CoreRoutes.envelopeError(response, "No such provider");
            case "Education/GetTitles": {
                JsonObject education = record.getAsJsonObject("education");
                return answer(response, "Titles", isNull(body, "CSN") ? education.get("titles") : ofStay(education.getAsJsonObject("encounterTitles"), body, "CSN"));
            }
            case "ProblemList/GetProblems":
                return answer(response, "Problems", ofStay(record.getAsJsonObject("problemList"), body, "CSN"));
            case "HappeningSoon/GetEvents":
                return answer(response, "Events", ofStay(record.getAsJsonObject("happeningSoon").getAsJsonObject("events"), body, "CSN"));
            case "HappeningSoon/GetEventDetails": {
                JsonElement details = record.getAsJsonObject("happeningSoon").getAsJsonObject("details").get(body.get("EventID").getAsString());
                return details == null ? CoreRoutes.envelopeError(response, "No such event") : CoreRoutes.envelope(response, withDates(details.deepCopy()));
            }
            case "TestResults/GetPage":
                return resultsPage(response, record.getAsJsonObject("testResults"), matcher.group(4).substring(1));
            case "TestResults/GetResults":
                return linkedResults(response, record.getAsJsonObject("testResults"), body.getAsJsonArray("nextLabMaps"));
            case "TestResults/GetEncounterResults": {
                JsonObject own = record.getAsJsonObject("testResults").getAsJsonArray("organizations").get(0).getAsJsonObject();
                JsonObject group = new JsonObject();
                group.add("Organization", own.get("Organization"));
                group.add("Results", ofStay(record.getAsJsonObject("testResults").getAsJsonObject("encounterResults"), body, "NowEncounterCSN"));
                JsonObject item = new JsonObject();
                item.add("Organization", own.get("Organization"));
                item.addProperty("IsComplete", true);
                JsonObject answer = new JsonObject();
                answer.add("ResultGroups", array(group));
                answer.add("ResultItems", array(item));
                return CoreRoutes.envelope(response, withDates(answer));
            }
            default:
                return false;
        }
    }

    private static boolean isNull(JsonObject body, String name) {
        return !body.has(name) || body.get(name).isJsonNull();
    }

    /** The list of the hospital stay the body names (by its CSN); empty for a stay the record doesn't know. */
    private static JsonElement ofStay(JsonObject byStay, JsonObject body, String name) {
        JsonElement list = isNull(body, name) ? null : byStay.get(body.get(name).getAsString());
        return list == null ? new JsonArray() : list;
    }

    /** The part of the patient's record a call reads. */
    private static String part(String call) {
        String area = call.substring(0, call.indexOf('/'));
        return area.equals("ToDo") ? "todo" : Character.toLowerCase(area.charAt(0)) + area.substring(1);
    }

    //region to-do
    /** A task the patient made: a generic task due once or every so many days. */
    private static JsonObject createdTask(JsonObject body) {
        JsonObject type = new JsonObject();
        type.add("Name", body.get("Name"));
        type.addProperty("Category", 0);
        type.addProperty("IsActionable", true);
        JsonObject task = new JsonObject();
        task.add("TaskType", type);
        task.addProperty("Subtitle", body.get("Once").getAsBoolean() ? "Once" : "Every " + body.get("RepeatDays").getAsInt() + " days");
        JsonObject priority = new JsonObject();
        priority.addProperty("Rank", 9);
        priority.addProperty("Name", "My tasks");
        JsonObject entry = new JsonObject();
        entry.add("Name", body.get("Name"));
        entry.add("Priority", priority);
        entry.add("Task", task);
        return entry;
    }
    //endregion

    //region home page
    /** The menus or feeds of the signed-in user's persons, from the user's record. */
    private static boolean homePage(StubServer.Request request, StubServer.Response response, String call) throws IOException {
        String userId = StubServer.userOf(request);
        if (userId == null) {
            return CoreRoutes.envelopeError(response, "Not signed in");
        }
        JsonObject homePage = record(userId).getAsJsonObject("homePage");
        if (homePage == null) {
            // a user with no home page in the record: no menus and an empty feed
            homePage = new JsonParser().parse("{\"menus\": {\"Menus\": {}}, \"feed\": {\"Groups\": []}}").getAsJsonObject();
        }
        switch (call) {
            case "GetMenus":
                return CoreRoutes.envelope(response, homePage.get("menus"));
            case "GetFeed":
                return CoreRoutes.envelope(response, withDates(homePage.get("feed").deepCopy()));
            default:
                return false;
        }
    }
    //endregion

    //region test results
    private static final int RESULTS_PAGE_SIZE = 2;

    /** The organization's results from the token on, a page of them; the token is where the next page starts. */
    private static JsonObject page(JsonObject organization, String token, JsonObject answer) {
        JsonArray results = organization.getAsJsonArray("Results");
        int start = token == null || token.isEmpty() || token.equals("(null)") ? 0 : Integer.parseInt(token);
        int end = Math.min(results.size(), start + RESULTS_PAGE_SIZE);
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) {
            page.add(results.get(i));
        }
        JsonObject group = new JsonObject();
        group.add("Organization", organization.get("Organization"));
        group.add("DataSourceDetail", organization.get("DataSourceDetail"));
        group.add("Results", page);
        answer.getAsJsonArray("ResultGroups").add(group);
        return continuation(organization, end < results.size() ? String.valueOf(end) : "");
    }

    private static JsonObject continuation(JsonObject organization, String token) {
        JsonObject item = new JsonObject();
        item.add("Organization", organization.get("Organization"));
        item.addProperty("ContinuationToken", token);
        item.addProperty("IsComplete", token.isEmpty());
        return item;
    }

    /** A page of the results of this organization, the next by the token in the URL. */
    private static boolean resultsPage(StubServer.Response response, JsonObject testResults, String token) {
        JsonObject answer = new JsonObject();
        answer.add("ResultGroups", new JsonArray());
        JsonObject item = page(testResults.getAsJsonArray("organizations").get(0).getAsJsonObject(), token, answer);
        answer.add("ContinuationToken", item.get("ContinuationToken"));
        return CoreRoutes.envelope(response, withDates(answer));
    }

    /** The next page of each linked organization's results, by the tokens the app sends back. */
    private static boolean linkedResults(StubServer.Response response, JsonObject testResults, JsonArray sentItems) {
        JsonObject answer = new JsonObject();
        answer.add("ResultGroups", new JsonArray());
        JsonArray items = new JsonArray();
        for (JsonElement element : testResults.getAsJsonArray("organizations")) {
            JsonObject organization = element.getAsJsonObject();
            JsonObject sent = null;
            for (int i = 0; sentItems != null && i < sentItems.size(); i++) {
                JsonObject candidate = sentItems.get(i).getAsJsonObject();
                if (candidate.getAsJsonObject("Organization").get("OrganizationID").equals(organization.getAsJsonObject("Organization").get("OrganizationID"))) {
                    sent = candidate;
                }
            }
            if (sent != null && sent.has("IsComplete") && sent.get("IsComplete").getAsBoolean()) {
                items.add(sent);
            } else {
                items.add(page(organization, sent == null || !sent.has("ContinuationToken") ? null : sent.get("ContinuationToken").getAsString(), answer));
            }
        }
        answer.add("ResultItems", items);
        if (testResults.has("failedOrganizations")) {
            response.headers.put("X-Epic-FailedOrganizations", testResults.get("failedOrganizations").toString());
        }
        return CoreRoutes.envelope(response, withDates(answer));
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }
    //endregion

    //region helpers
    /** The id of the patient at the index of the signed-in user's patients. */
    private static String patientId(int index) throws IOException {
        for (JsonElement patient : CoreRoutes.record().getAsJsonArray("patients")) {
            if (patient.getAsJsonObject().get("index").getAsInt() == index) {
                return patient.getAsJsonObject().get("id").getAsString();
            }
        }
        return null;
    }

    /** The patient's record, read from the data file the first time. */
    static synchronized JsonObject record(String patientId) throws IOException {
        JsonObject record = RECORDS.get(patientId);
        if (record == null) {
            JsonElement data = new JsonParser().parse(StubServer.readData("components.json")).getAsJsonObject().get(patientId);
            record = data == null ? new JsonObject() : data.getAsJsonObject();
            RECORDS.put(patientId, record);
        }
        return record;
    }

    /** {"Response": {name: value}} with the record's relative dates as dates. */
    private static boolean answer(StubServer.Response response, String name, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add(name, value == null ? null : withDates(value.deepCopy()));
        return CoreRoutes.envelope(response, answer);
    }

    static JsonElement withDates(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entry.setValue(withDates(entry.getValue()));
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, withDates(array.get(i)));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            Matcher matcher = RELATIVE_DATE.matcher(element.getAsString());
            if (matcher.matches()) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (matcher.group(1) == null) {
                    calendar.add(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
                } else {
                    calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(matcher.group(1)));
                    if (matcher.group(2) != null) {
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(2)));
                        calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(3)));
                        calendar.set(Calendar.SECOND, matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4)));
                    }
                }
                return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(calendar.getTime()));
            }
        }
        return element;
    }
    //endregion
}
