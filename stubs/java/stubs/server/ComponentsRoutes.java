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
    /** A date relative to today in the data: @+1d or @-2d10:30 (day offset, optional local time). */
    private static final Pattern RELATIVE_DATE = Pattern.compile("^@([+-]\\d+)d(\\d\\d):?(\\d\\d)?$|^@([+-]\\d+)d$");

    /** What calls changed, by patient id: the patient's record as it now is. */
    static final Map<String, JsonObject> RECORDS = new ConcurrentHashMap<>();

    private ComponentsRoutes() {
    }

    public static void register() {
        StubServer.route(BASE, ComponentsRoutes::handle);
    }

    private static boolean handle(StubServer.Request request, StubServer.Response response) throws IOException {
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
                return answer(response, "Members", record.getAsJsonObject("careTeam").get("encounterProviders"));
            case "CareTeam/UpdateProviderStatus":
                for (JsonElement provider : record.getAsJsonObject("careTeam").getAsJsonArray("providers")) {
                    if (provider.getAsJsonObject().get("ID").equals(body.get("ProviderID"))) {
                        provider.getAsJsonObject().add("ProviderCareTeamStatus", body.get("Status"));
                        return CoreRoutes.envelope(response, null);
                    }
                }
                return CoreRoutes.envelopeError(response, "No such provider");
            default:
                return false;
        }
    }

    /** The part of the patient's record a call reads. */
    private static String part(String call) {
        return call.startsWith("ToDo/") ? "todo" : call.startsWith("CareTeam/") ? "careTeam" : call;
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
                if (matcher.group(1) != null) {
                    calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(matcher.group(1)));
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(2)));
                    calendar.set(Calendar.MINUTE, matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)));
                } else {
                    calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(matcher.group(4)));
                }
                return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(calendar.getTime()));
            }
        }
        return element;
    }
    //endregion
}
