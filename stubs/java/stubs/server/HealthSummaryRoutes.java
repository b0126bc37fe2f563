// Stand-in for the portal's health summary, account settings and fitness link services the library
// calls (XML): allergies, immunizations and health issues per patient, the user's devices (list,
// push registration, removal), notification preferences, and the fitness link (details, link,
// unlink, readings). Also the fitness provider's OAuth token and data endpoints (JSON) under
// /google/. Data from stubs/data/healthsummary.json; what a call changes is kept.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HealthSummaryRoutes {
    private static final String MOBILE = "/MyChart/mobile/";
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The users' devices: device id -> name, appId, user, pushEnabled, key. */
    public static final Map<String, JsonObject> DEVICES = new ConcurrentHashMap<>();
    /** Fitness links: device id -> user and linked id. */
    public static final Map<String, String[]> FIT_LINKS = new ConcurrentHashMap<>();
    /** Readings sent under a link: linked id -> readings (row:value). */
    public static final Map<String, List<String>> READINGS = new ConcurrentHashMap<>();
    /** The fitness provider's refresh tokens and access tokens it issued. */
    private static final Map<String, Boolean> REFRESH_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ACCESS_TOKENS = new ConcurrentHashMap<>();
    /** The refresh polls of each sign-in session (its Authorization). */
    private static final Map<String, Integer> REFRESH_POLLS = new ConcurrentHashMap<>();
    private static boolean seeded;

    private HealthSummaryRoutes() {
    }

    public static void register() {
        StubServer.route(MOBILE, HealthSummaryRoutes::mobile);
        StubServer.route(MOBILE + "2019/googlefit/readings", HealthSummaryRoutes::readings);
        StubServer.route("/google/", HealthSummaryRoutes::google);
    }

    private static boolean mobile(StubServer.Request request, StubServer.Response response) throws IOException {
        String userId = LibraryRoutes.userOf(request);
        if (userId == null) {
            return false;
        }
        String[] segments = request.path.substring(MOBILE.length()).split("/");
        int first = 1;
        String patientId = userId;
        if (segments.length > 2 && segments[1].matches("\\d+")) {
            JsonArray patients = CoreRoutes.record().getAsJsonArray("patients");
            int index = Integer.parseInt(segments[1]);
            patientId = index < patients.size() ? patients.get(index).getAsJsonObject().get("id").getAsString() : userId;
            first = 2;
        }
        StringBuilder joined = new StringBuilder();
        for (int i = first; i < segments.length; i++) {
            joined.append(i == first ? "" : "/").append(segments[i]);
        }
        String service = joined.toString();
        seed();
        switch (service) {
            case "allergies":
                return allergies(patientId, response);
            case "immunizations":
                return immunizations(patientId, response);
            case "healthissues":
                return healthIssues(patientId, response);
            case "devices":
                return devices(userId, response);
            case "preferences":
                return preferences(userId, response);
            case "registerDevice": {
                JsonObject device = device(request, userId);
                String key = "KEY-" + UUID.randomUUID();
                device.addProperty("key", key);
                device.addProperty("pushToken", value(request.body, "PushToken"));
                device.addProperty("pushEnabled", true);
                return xml(response, "<RegisterDeviceResponse>" + tag("DeviceKey", key) + "</RegisterDeviceResponse>");
            }
            case "saveDevice": {
                JsonObject device = DEVICES.get(String.valueOf(value(request.body, "DeviceID")));
                boolean saved = device != null && userId.equals(device.get("user").getAsString()) && device.has("key")
                        && device.get("key").getAsString().equals(value(request.body, "DeviceKey"));
                if (saved) {
                    device.addProperty("pushEnabled", Boolean.parseBoolean(value(request.body, "PushEnabled")));
                }
                return success(response, "SaveDeviceResponse", saved);
            }
            case "removeDevice": {
                String deviceId = String.valueOf(value(request.body, "DeviceID"));
                JsonObject device = DEVICES.get(deviceId);
                boolean removed = device != null && userId.equals(device.get("user").getAsString());
                if (removed) {
                    DEVICES.remove(deviceId);
                    LibraryRoutes.DEVICES.remove(deviceId);
                }
                return success(response, "RemoveDeviceResponse", removed);
            }
            case "removeAllDevices":
                DEVICES.values().removeIf(device -> userId.equals(device.get("user").getAsString()));
                LibraryRoutes.DEVICES.values().removeIf(userId::equals);
                return success(response, "RemoveAllDevicesResponse", true);
            case "googlefit/link": {
                String linkedId = "FIT-" + UUID.randomUUID();
                FIT_LINKS.put(String.valueOf(value(request.body, "DeviceID")), new String[]{userId, linkedId, value(request.body, "DeviceName")});
                return xml(response, "<LinkGoogleFitResponse>" + tag("LinkedID", linkedId) + "</LinkGoogleFitResponse>");
            }
            default:
                if (service.startsWith("pushDetails/")) {
                    return pushDetails(userId, service.substring("pushDetails/".length()), response);
                } else if (service.startsWith("communityRefreshStatus/")) {
                    return communityRefresh(userId, request.header("Authorization"), response);
                } else if (service.startsWith("googlefit/info/")) {
                    return fitInfo(userId, service.substring("googlefit/info/".length()), response);
                } else if (service.startsWith("googlefit/unlink/")) {
                    String deviceId = service.substring("googlefit/unlink/".length());
                    if (isOtherFitDevice(userId, deviceId)) {
                        UNLINKED.add(deviceId);
                        return xml(response, "<UnlinkGoogleFitResponse/>");
                    }
                    String[] link = FIT_LINKS.get(deviceId);
                    if (link == null || !link[0].equals(userId)) {
                        response.send(404, "text/plain", "no link");
                        return true;
                    }
                    FIT_LINKS.remove(deviceId);
                    return xml(response, "<UnlinkGoogleFitResponse/>");
                }
                return false;
        }
    }

    //region health summary
    private static JsonObject record(String patientId) throws IOException {
        JsonElement record = data().getAsJsonObject("records").get(patientId);
        return record == null ? new JsonObject() : record.getAsJsonObject();
    }

    private static JsonArray list(JsonObject record, String name) {
        return record.has(name) ? record.getAsJsonArray(name) : new JsonArray();
    }

    private static boolean allergies(String patientId, StubServer.Response response) throws IOException {
        StringBuilder xml = new StringBuilder("<GetAllergiesResponse><Allergies>");
        for (JsonElement e : list(record(patientId), "allergies")) {
            JsonObject allergy = e.getAsJsonObject();
            xml.append("<Allergy>").append(tag("Name", allergy.get("name").getAsString())).append(tag("Reaction", allergy.get("reaction").getAsString())).append("</Allergy>");
        }
        return xml(response, xml.append("</Allergies></GetAllergiesResponse>").toString());
    }

    private static boolean immunizations(String patientId, StubServer.Response response) throws IOException {
        StringBuilder xml = new StringBuilder("<GetImmunizationsResponse><Immunizations>");
        for (JsonElement e : list(record(patientId), "immunizations")) {
            JsonObject immunization = e.getAsJsonObject();
            xml.append("<Immunization>").append(tag("Name", immunization.get("name").getAsString())).append("<Dates>");
            for (JsonElement date : immunization.getAsJsonArray("dates")) {
                xml.append(tag("dateTime", date.getAsString()));
            }
            xml.append("</Dates>");
            if (immunization.has("id")) {
                xml.append(tag("ImmID", immunization.get("id").getAsString()));
            }
            xml.append("</Immunization>");
        }
        return xml(response, xml.append("</Immunizations></GetImmunizationsResponse>").toString());
    }

    private static boolean healthIssues(String patientId, StubServer.Response response) throws IOException {
        StringBuilder xml = new StringBuilder("<GetHealthIssuesResponse><HealthIssues>");
        for (JsonElement e : list(record(patientId), "healthIssues")) {
            JsonObject issue = e.getAsJsonObject();
            xml.append("<HealthIssue>").append(tag("Name", issue.get("name").getAsString())).append(tag("DateNoted", issue.get("noted").getAsString())).append("<Codes>");
            for (JsonElement c : issue.getAsJsonArray("codes")) {
                JsonObject code = c.getAsJsonObject();
                xml.append("<Code>").append(tag("ID", code.get("id").getAsString())).append(tag("CodeSystem", code.get("system").getAsString()))
                        .append(tag("IsPrimary", code.get("primary").getAsString())).append("</Code>");
            }
            xml.append("</Codes></HealthIssue>");
        }
        return xml(response, xml.append("</HealthIssues></GetHealthIssuesResponse>").toString());
    }
    //endregion

    //region account settings
    private static synchronized void seed() throws IOException {
        if (!seeded) {
            for (JsonElement e : data().getAsJsonArray("devices")) {
                DEVICES.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().deepCopy());
            }
            seeded = true;
        }
    }

    /** The device of the request, made when it is new. */
    private static JsonObject device(StubServer.Request request, String userId) {
        String deviceId = String.valueOf(value(request.body, "DeviceID"));
        return DEVICES.computeIfAbsent(deviceId, id -> {
            JsonObject device = new JsonObject();
            device.addProperty("id", id);
            device.addProperty("name", value(request.body, "DeviceName"));
            device.addProperty("appId", value(request.body, "AppID"));
            device.addProperty("user", userId);
            device.addProperty("pushEnabled", false);
            return device;
        });
    }

    /** The registration (its key) of the user's device registered for push with the token; empty without one. */
    private static boolean pushDetails(String userId, String pushToken, StubServer.Response response) {
        String key = "";
        for (JsonObject device : DEVICES.values()) {
            if (userId.equals(device.get("user").getAsString()) && device.has("pushToken") && pushToken.equals(device.get("pushToken").getAsString())) {
                key = device.get("key").getAsString();
            }
        }
        return xml(response, "<string>" + key + "</string>");
    }

    /** The refresh of the user's linked organizations' data: done (1), or failed (-1) where unreachable. */
    private static boolean communityRefresh(String userId, String session, StubServer.Response response) throws IOException {
        StringBuilder xml = new StringBuilder("<CommunityUpdateResponse>");
        JsonElement linked = data().getAsJsonObject("linkedOrganizations").get(userId);
        int poll = REFRESH_POLLS.merge(session, 1, Integer::sum);
        for (JsonElement element : linked == null ? new JsonArray() : linked.getAsJsonArray()) {
            JsonObject org = element.getAsJsonObject();
            // still loading for its first polls ("loadingPolls"), then done or failed (unreachable)
            String status = org.has("loadingPolls") && poll <= org.get("loadingPolls").getAsInt() ? "0" : org.has("unreachable") ? "-1" : "1";
            xml.append("<CommunityOrgStatus>").append(tag("Status", status)).append(tag("OrgID", org.get("orgId").getAsString()))
                    .append(tag("ProviderName", org.get("providerName").getAsString())).append(tag("DisplayName", org.get("displayName").getAsString()))
                    .append("</CommunityOrgStatus>");
        }
        return xml(response, xml.append("</CommunityUpdateResponse>").toString());
    }

    /** The user's devices: those registered for push and those added for passcode or biometric sign-in. */
    private static boolean devices(String userId, StubServer.Response response) {
        StringBuilder xml = new StringBuilder("<GetDevicesResponse><Devices>");
        List<String> listed = new ArrayList<>();
        for (JsonObject device : DEVICES.values()) {
            if (userId.equals(device.get("user").getAsString())) {
                listed.add(device.get("id").getAsString());
                xml.append("<Device>").append(tag("DeviceID", device.get("id").getAsString())).append(tag("Name", device.get("name").getAsString()))
                        .append(tag("AppID", device.get("appId").getAsString())).append(tag("PushEnabled", device.get("pushEnabled").getAsString())).append("</Device>");
            }
        }
        for (Map.Entry<String, String> added : LibraryRoutes.DEVICES.entrySet()) {
            if (userId.equals(added.getValue()) && !listed.contains(added.getKey())) {
                xml.append("<Device>").append(tag("DeviceID", added.getKey())).append(tag("Name", added.getKey())).append(tag("PushEnabled", "false")).append("</Device>");
            }
        }
        return xml(response, xml.append("</Devices></GetDevicesResponse>").toString());
    }

    private static boolean preferences(String userId, StubServer.Response response) throws IOException {
        JsonElement saved = data().getAsJsonObject("preferences").get(userId);
        StringBuilder xml = new StringBuilder("<GetPatientPreferencesResponse><Preferences>");
        if (saved != null) {
            for (Map.Entry<String, JsonElement> preference : saved.getAsJsonObject().getAsJsonObject("preferences").entrySet()) {
                xml.append("<Preference>").append(tag("Name", preference.getKey())).append(tag("Value", preference.getValue().getAsString())).append("</Preference>");
            }
        }
        xml.append("</Preferences><Contacts>");
        if (saved != null) {
            for (JsonElement contact : saved.getAsJsonObject().getAsJsonArray("contacts")) {
                xml.append(tag("Contact", contact.getAsString()));
            }
        }
        return xml(response, xml.append("</Contacts></GetPatientPreferencesResponse>").toString());
    }
    //endregion

    //region fitness link
    private static boolean fitInfo(String userId, String deviceId, StubServer.Response response) throws IOException {
        JsonObject fit = data().getAsJsonObject("googleFit");
        String[] link = FIT_LINKS.get(deviceId);
        boolean linked = link != null && link[0].equals(userId);
        StringBuilder xml = new StringBuilder("<GetGoogleFitInfoResponse><GoogleFitInfo>")
                .append(tag("MaxSyncDays", fit.get("maxSyncDays").getAsString()))
                .append(tag("MultiRow", fit.get("multiRow").getAsString()))
                .append(tag("IsConnected", String.valueOf(linked))).append(tag("IsActive", String.valueOf(linked))).append("<Rows>");
        for (JsonElement e : fit.getAsJsonArray("rows")) {
            JsonObject row = e.getAsJsonObject();
            xml.append("<Row>").append(tag("ID", row.get("id").getAsString())).append(tag("Name", row.get("name").getAsString()))
                    .append(tag("Decimals", row.get("decimals").getAsString()));
            if (row.has("unit")) {
                xml.append(tag("Unit", row.get("unit").getAsString()));
            }
            xml.append("</Row>");
        }
        xml.append("</Rows><LinkedDevices>");
        for (JsonElement e : fit.getAsJsonArray("devices")) {
            JsonObject device = e.getAsJsonObject();
            String id = device.get("id").getAsString();
            if (userId.equals(device.get("user").getAsString()) && !UNLINKED.contains(id)) {
                xml.append("<Device>").append(tag("ID", id)).append(tag("Name", device.get("name").getAsString()))
                        .append(tag("Platform", device.get("platform").getAsString())).append(tag("LastSync", device.get("lastSync").getAsString())).append("</Device>");
            }
        }
        return xml(response, xml.append("</LinkedDevices></GoogleFitInfo></GetGoogleFitInfoResponse>").toString());
    }

    private static boolean isOtherFitDevice(String userId, String deviceId) throws IOException {
        for (JsonElement e : data().getAsJsonObject("googleFit").getAsJsonArray("devices")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(deviceId) && userId.equals(e.getAsJsonObject().get("user").getAsString())) {
                return !UNLINKED.contains(deviceId);
            }
        }
        return false;
    }

    /** The patient's other devices unlinked since the data was read. */
    public static final java.util.Set<String> UNLINKED = ConcurrentHashMap.newKeySet();

    /** Readings come under the link's id, without a session (the background sync sends them). */
    private static boolean readings(StubServer.Request request, StubServer.Response response) {
        String linkedId = value(request.body, "LinkedID");
        boolean known = false;
        for (String[] link : FIT_LINKS.values()) {
            known |= link[1].equals(linkedId);
        }
        if (!known) {
            response.send(403, "text/plain", "unknown link");
            return true;
        }
        Matcher reading = Pattern.compile("<(?:\\w+:)?RowID>([^<]*)</(?:\\w+:)?RowID><(?:\\w+:)?Value>([^<]*)</").matcher(request.body);
        List<String> kept = READINGS.computeIfAbsent(linkedId, id -> new java.util.concurrent.CopyOnWriteArrayList<>());
        while (reading.find()) {
            kept.add(reading.group(1) + ":" + reading.group(2));
        }
        return xml(response, "<AddGoogleFitReadingsResponse/>");
    }
    //endregion

    //region the fitness provider
    private static boolean google(StubServer.Request request, StubServer.Response response) throws IOException {
        if (request.path.equals("/google/oauth2/v4/token")) {
            Map<String, String> form = new java.util.HashMap<>();
            for (String pair : request.body.split("&")) {
                String[] parts = pair.split("=", 2);
                form.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            JsonObject tokens = new JsonObject();
            // The authorization-code grant here accepts any non-empty code and ignores client_id,
            // client_secret and redirect_uri. Google's token endpoint rejects a code it did not
            // issue, one already used, or one sent with a different client or redirect URI,
            // answering invalid_grant or invalid_client.
            if ("authorization_code".equals(form.get("grant_type")) && !form.getOrDefault("code", "").isEmpty()) {
                // Every code exchange in this stub returns a refresh token. Google returns one
                // only when the authorization asked for offline access, and usually only on the
                // first consent.
                String refresh = "RT-" + UUID.randomUUID();
                REFRESH_TOKENS.put(refresh, true);
                tokens.addProperty("refresh_token", refresh);
            } else if (!("refresh_token".equals(form.get("grant_type")) && REFRESH_TOKENS.containsKey(form.getOrDefault("refresh_token", "")))) {
                response.send(400, "application/json", "{\"error\":\"invalid_grant\"}");
                return true;
            }
            String access = "AT-" + UUID.randomUUID();
            // Access tokens here never expire: ACCESS_TOKENS keeps each one for as long as the
            // stub runs, although the answer says 3600 seconds. Google refuses an access token
            // once its lifetime has passed, so a client's refresh-on-expiry path is never
            // exercised against this stub.
            ACCESS_TOKENS.put(access, true);
            tokens.addProperty("access_token", access);
            tokens.addProperty("expires_in", 3600);
            // The token answer has no token_type field. Google's answer also carries "token_type":
            // "Bearer" and the granted scope.
            response.send(200, "application/json", tokens.toString());
            return true;
        } else if (request.path.equals("/google/fitness/v1/users/me/dataset:aggregate")) {
            String authorization = String.valueOf(request.header("Authorization"));
            if (!ACCESS_TOKENS.containsKey(authorization.replace("Bearer ", ""))) {
                // A missing or unknown bearer token gets an empty JSON object here. The Fitness
                // API answers 401 with an error object giving code, message and status.
                response.send(401, "application/json", "{}");
                return true;
            }
            JsonObject query = new JsonParser().parse(request.body).getAsJsonObject();
            // Only the first aggregateBy entry is read, and bucketByTime, bucketBySession and the
            // other bucketing options are ignored. The Fitness API returns one bucket per
            // requested time span, with one dataset per aggregateBy entry. This stub instead
            // returns one bucket per stored reading that falls inside the range, each with a
            // single dataset.
            String type = query.getAsJsonArray("aggregateBy").get(0).getAsJsonObject().get("dataTypeName").getAsString();
            long start = query.get("startTimeMillis").getAsLong();
            long end = query.get("endTimeMillis").getAsLong();
            JsonArray buckets = new JsonArray();
            JsonElement readings = data().getAsJsonObject("fitnessAccount").getAsJsonObject("readings").get(type);
            for (JsonElement e : readings == null ? new JsonArray() : readings.getAsJsonArray()) {
                long time = (System.currentTimeMillis() / DAY - e.getAsJsonObject().get("daysAgo").getAsLong()) * DAY + DAY / 2;
                if (time >= start && time <= end) {
                    JsonArray values = new JsonArray();
                    for (JsonElement v : e.getAsJsonObject().getAsJsonArray("values")) {
                        JsonObject value = new JsonObject();
                        // Every value is written as fpVal, even for integer data types such as
                        // step counts. The Fitness API sends those as intVal.
                        value.add("fpVal", v);
                        values.add(value);
                    }
                    JsonObject point = new JsonObject();
                    // Points here carry only endTimeNanos and value. Fitness API points also carry
                    // startTimeNanos and dataTypeName, and its buckets carry startTimeMillis and
                    // endTimeMillis, none of which this stub sends.
                    point.addProperty("endTimeNanos", time * 1000000);
                    point.add("value", values);
                    JsonArray points = new JsonArray();
                    points.add(point);
                    JsonObject set = new JsonObject();
                    set.add("point", points);
                    JsonArray sets = new JsonArray();
                    sets.add(set);
                    JsonObject bucket = new JsonObject();
                    bucket.add("dataset", sets);
                    buckets.add(bucket);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("bucket", buckets);
            response.send(200, "application/json", answer.toString());
            return true;
        }
        return false;
    }
    //endregion

    //region helpers
    private static JsonObject data() throws IOException {
        return new JsonParser().parse(StubServer.readData("healthsummary.json")).getAsJsonObject();
    }

    private static String value(String xml, String name) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + (text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) + "</" + name + ">";
    }

    private static boolean success(StubServer.Response response, String element, boolean succeeded) {
        return xml(response, "<" + element + ">" + tag("Success", String.valueOf(succeeded)) + "</" + element + ">");
    }

    private static boolean xml(StubServer.Response response, String body) {
        response.send(200, "text/xml; charset=utf-8", body);
        return true;
    }
    //endregion
}
