// Stand-in for the health system's find-a-doctor and find-a-location services and for the
// portal's FDI launch link, FHIR/OAuth launch and scheduling API that the app's care team calls:
// answers computed from stubs/data/findcare (doctors, locations, each patient's visits), searched,
// filtered, counted and paged 15 at a time.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Serves doctor and location searches and a launch, authorize, token and scheduling flow from JSON
 * data files. Each search handler parses the query, filters the cached doctor or location list
 * with a predicate built from that query, then pages, names or counts the matches. The launch flow
 * only works in order. A launch link stores a launch id for an account in LAUNCHES. Authorize
 * trades that id for a one-time code in CODES. Token trades the code for a bearer token in TOKENS.
 * Scheduling answers only when that token's patient equals the query's patient. The three maps are
 * shared by all requests and live as long as the server.
 */
public final class FindCareRoutes {
    static final int PAGE_SIZE = 15;
    /** How far "near" a zip code reaches, in miles. */
    static final double NEAR_MILES = 15.0;

    private static JsonArray doctors;
    private static JsonObject locationData;
    /** Launch tokens of FDI links: launch -> patient account. */
    private static final Map<String, String> LAUNCHES = new ConcurrentHashMap<>();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private FindCareRoutes() {
    }

    public static void register() {
        StubServer.route("/findadoctor/", FindCareRoutes::doctors);
        StubServer.route("/findalocation/", FindCareRoutes::locations);
        StubServer.route("/MyChart/mobile/", FindCareRoutes::fdiLink);
        StubServer.route("/fhir/", FindCareRoutes::fhir);
        StubServer.route("/oauth2/", FindCareRoutes::oauth);
        StubServer.route("/scheduling/", FindCareRoutes::scheduling);
    }

    // ---- find a doctor ----

    private static boolean doctors(StubServer.Request request, StubServer.Response response) throws IOException {
        Map<String, List<String>> query = parse(request.query);
        String path = request.path.substring("/findadoctor".length());
        List<JsonObject> matches = filter(doctorList(), doctorFilter(query));
        switch (path) {
            case "/search":
                JsonObject result = new JsonObject();
                result.add("doctors", page(matches, query));
                return json(response, result);
            case "/names":
                return json(response, strings(matches, d -> str(d, "first_name") + " " + str(d, "last_name") + ", " + str(d, "degree_type")));
            case "/facets":
                return json(response, doctorFacets(matches, query));
            case "/specialties":
                String text = first(query, "keywords").toLowerCase(Locale.US).trim();
                Set<String> labels = new LinkedHashSet<>();
                for (JsonObject doctor : doctorList()) {
                    for (String label : labels(doctor, "specialties", "label")) {
                        if (!text.isEmpty() && label.toLowerCase(Locale.US).contains(text)) {
                            labels.add(label);
                        }
                    }
                }
                return json(response, new Gson().toJsonTree(labels));
            default:
                return false;
        }
    }

    private static Predicate<JsonObject> doctorFilter(Map<String, List<String>> query) throws IOException {
        List<String> specialty = all(query, "specialty");
        List<String> location = all(query, "location");
        String gender = first(query, "gender");
        String type = first(query, "physician_type");
        double[] near = nearPoint(query);
        return doctor -> {
            StringBuilder text = new StringBuilder(str(doctor, "first_name") + " " + str(doctor, "last_name") + " " + str(doctor, "degree_type"));
            labels(doctor, "specialties", "label").forEach(l -> text.append(' ').append(l));
            labels(doctor, "treatments", "label").forEach(l -> text.append(' ').append(l));
            List<JsonObject> places = objects(doctor.getAsJsonArray("locations"));
            places.forEach(l -> text.append(' ').append(str(l, "label")).append(' ').append(str(l, "field_display_address")));
            return keywordsMatch(query, text.toString())
                    && (gender.isEmpty() || gender.equals(str(doctor, "gender")))
                    && (type.isEmpty() || type.equals(str(doctor, "physician_type")))
                    && (specialty.isEmpty() || labels(doctor, "specialties", "label").stream().anyMatch(specialty::contains))
                    && (location.isEmpty() || places.stream().anyMatch(l -> location.contains(str(l, "label"))))
                    && (near == null || places.stream().anyMatch(l -> {
                        JsonObject point = l.getAsJsonObject("field_location");
                        return miles(near, Double.parseDouble(str(point, "lat")), Double.parseDouble(str(point, "lng"))) <= NEAR_MILES;
                    }));
        };
    }

    /**
     * Gender and type count the matches; a list facet counts the matches of the other filters, so
     * that its other choices stay open.
     */
    private static JsonObject doctorFacets(List<JsonObject> matches, Map<String, List<String>> query) throws IOException {
        JsonObject facets = new JsonObject();
        facets.add("gender", counts(matches, d -> List.of(str(d, "gender")), List.of("M", "F")));
        facets.add("physician_type", counts(matches, d -> List.of(str(d, "physician_type")), List.of("PCP", "SPECIALIST")));
        facets.add("specialty", counts(filter(doctorList(), doctorFilter(without(query, "specialty"))), d -> labels(d, "specialties", "label"), List.of()));
        facets.add("location", counts(filter(doctorList(), doctorFilter(without(query, "location"))), d -> labels(d, "locations", "label"), List.of()));
        return facets;
    }

    // ---- find a location ----

    private static boolean locations(StubServer.Request request, StubServer.Response response) throws IOException {
        Map<String, List<String>> query = parse(request.query);
        String path = request.path.substring("/findalocation".length());
        if (path.startsWith("/locations/")) {
            String nid = path.substring("/locations/".length());
            for (JsonObject location : locationList()) {
                if (nid.equals(value(location, "nid"))) {
                    return json(response, lookup(location));
                }
            }
            response.send(404, "application/json", "{\"message\":\"No location " + nid + "\"}");
            return true;
        }
        List<JsonObject> matches = filter(locationList(), locationFilter(query));
        double[] near = nearPoint(query);
        if (near != null) {
            matches.sort(Comparator.comparingDouble(l -> {
                JsonObject point = l.getAsJsonArray("field_location").get(0).getAsJsonObject();
                return miles(near, point.get("lat").getAsDouble(), point.get("lng").getAsDouble());
            }));
        }
        switch (path) {
            case "/search":
                JsonArray page = page(matches, query);
                page.forEach(l -> l.getAsJsonObject().remove("field_zip"));
                return json(response, page);
            case "/names":
                return json(response, strings(matches, l -> value(l, "title")));
            case "/facets":
                JsonObject facets = new JsonObject();
                // as for doctors: a list facet counts the matches of the other filters
                facets.add("campus", counts(filter(locationList(), locationFilter(without(query, "campus"))), l -> labels(l, "field_parent_location", "label"), List.of()));
                facets.add("city", counts(matches, l -> labels(l, "field_city", "value"), List.of()));
                facets.add("location_category", counts(filter(locationList(), locationFilter(without(query, "location_category"))), l -> labels(l, "field_location_category", "label"), List.of()));
                facets.add("provider_type", counts(matches, l -> labels(l, "field_provider_type", "value"), List.of("primary-care", "specialist")));
                facets.add("service", counts(filter(locationList(), locationFilter(without(query, "service"))), l -> labels(l, "field_treatments", "label"), List.of()));
                facets.add("specialty", counts(matches, l -> labels(l, "field_specialties", "label"), List.of()));
                return json(response, facets);
            default:
                return false;
        }
    }

    private static Predicate<JsonObject> locationFilter(Map<String, List<String>> query) throws IOException {
        List<String> services = all(query, "service");
        List<String> categories = all(query, "location_category");
        List<String> campus = all(query, "campus");
        double[] near = nearPoint(query);
        return location -> {
            String text = String.join(" ", value(location, "title"), value(location, "field_address"),
                    String.join(" ", labels(location, "field_location_category", "label")),
                    String.join(" ", labels(location, "field_treatments", "label")),
                    String.join(" ", labels(location, "field_parent_location", "label")));
            JsonObject point = location.getAsJsonArray("field_location").get(0).getAsJsonObject();
            return keywordsMatch(query, text)
                    && (services.isEmpty() || labels(location, "field_treatments", "label").stream().anyMatch(services::contains))
                    && (categories.isEmpty() || labels(location, "field_location_category", "label").stream().anyMatch(categories::contains))
                    && (campus.isEmpty() || labels(location, "field_parent_location", "label").stream().anyMatch(campus::contains))
                    && (near == null || miles(near, point.get("lat").getAsDouble(), point.get("lng").getAsDouble()) <= NEAR_MILES);
        };
    }

    /** The detail shape of a location: single-valued fields as plain values. */
    private static JsonObject lookup(JsonObject location) {
        JsonObject detail = location.deepCopy();
        detail.remove("field_zip");
        for (String key : List.of("field_address", "field_dont_index", "field_h1", "field_nebraska_owned", "field_provider_type",
                "field_request_an_appointment", "nid", "title", "uuid", "vid")) {
            JsonArray values = location.getAsJsonArray(key);
            if (values != null) {
                detail.add(key, values.size() == 0 ? null : values.get(0).getAsJsonObject().get("value"));
            }
        }
        detail.add("metatag", location.getAsJsonObject("metatag").get("value"));
        JsonObject metatags = new JsonObject();
        metatags.addProperty("title", value(location, "title"));
        detail.add("field_metatags", metatags);
        return detail;
    }

    // ---- FHIR launch, OAuth and scheduling (the care team) ----

    /** The portal's launch link of an FDI record for a patient of the signed-in user (XML). */
    private static boolean fdiLink(StubServer.Request request, StubServer.Response response) {
        // the patient's index, when the call names one, comes before "fdilink"
        String[] parts = request.path.replaceFirst("^(/MyChart/mobile/\\d+)/\\d+/fdilink/", "$1/fdilink/").split("/");
        if (parts.length != 7 || !parts[4].equals("fdilink")) {
            return false;
        }
        if (!String.valueOf(request.header("Authorization")).startsWith("MyChart ")) {
            response.send(401, "text/plain", "not signed in");
            return true;
        }
        String launch = UUID.randomUUID().toString();
        LAUNCHES.put(launch, parts[6]);
        String base = StubServer.baseUrl();
        response.send(200, "text/xml; charset=utf-8", "<FdiLinkResponse><Url>" + base + "/fhir/launch?iss=" + base
                + "/fhir&amp;launch=" + launch + "</Url></FdiLinkResponse>");
        return true;
    }

    private static boolean fhir(StubServer.Request request, StubServer.Response response) {
        if (!request.path.equals("/fhir/metadata")) {
            return false;
        }
        String base = StubServer.baseUrl();
        // The capability statement is fixed and names only the authorize and token endpoints.
        // Every other path under /fhir/ is declined, so no FHIR resource reads are served.
        return json(response, JsonParser.parseString("{\"resourceType\":\"Conformance\",\"kind\":\"instance\",\"fhirVersion\":\"1.0.2\","
                + "\"rest\":[{\"mode\":\"server\",\"security\":{\"extension\":[{\"url\":\"http://fhir-registry.smarthealthit.org/StructureDefinition/oauth-uris\","
                + "\"extension\":[{\"url\":\"authorize\",\"valueUri\":\"" + base + "/oauth2/authorize\"},"
                + "{\"url\":\"token\",\"valueUri\":\"" + base + "/oauth2/token\"}]}]}}]}"));
    }

    private static boolean oauth(StubServer.Request request, StubServer.Response response) throws IOException {
        // Under OAuth 2.0 the authorization endpoint redirects to the client's redirect_uri with
        // code and state. Here it answers 200 with both in a JSON body and ignores redirect_uri,
        // client_id and scope. One launch id can also yield any number of codes, since LAUNCHES is
        // never emptied.
        if (request.path.equals("/oauth2/authorize")) {
            Map<String, List<String>> query = parse(request.query);
            if (!"code".equals(first(query, "response_type")) || !LAUNCHES.containsKey(first(query, "launch"))) {
                response.send(400, "application/json", "{\"error\":\"invalid_request\"}");
                return true;
            }
            String code = UUID.randomUUID().toString();
            CODES.put(code, first(query, "launch"));
            JsonObject answer = new JsonObject();
            answer.addProperty("code", code);
            answer.addProperty("state", first(query, "state"));
            return json(response, answer);
        }
        if (request.path.equals("/oauth2/token") && request.method.equals("POST")) {
            // OAuth 2.0 checks the client and the redirect_uri against the authorize request, but
            // only grant_type and code are read here. The code is removed before grant_type is
            // checked, so even a rejected request uses it up.
            Map<String, String> form = form(request);
            String launch = CODES.remove(String.valueOf(form.get("code")));
            if (!"authorization_code".equals(form.get("grant_type")) || launch == null) {
                response.send(400, "application/json", "{\"error\":\"invalid_grant\"}");
                return true;
            }
            String token = UUID.randomUUID().toString();
            String patient = "patient-" + LAUNCHES.get(launch);
            TOKENS.put(token, patient);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "Bearer");
            // expires_in claims 3600 seconds, yet nothing removes a token from TOKENS, so it stays
            // accepted until the server stops. The scope is fixed whatever the client asked for.
            answer.addProperty("expires_in", 3600);
            answer.addProperty("scope", "launch patient/*.read");
            answer.addProperty("patient", patient);
            answer.addProperty("__epic.dstu2.patient", patient);
            answer.addProperty("mrn", "MRN-" + LAUNCHES.get(launch));
            answer.addProperty("need_patient_banner", "false");
            answer.addProperty("smart_style_url", "");
            answer.addProperty("user", "");
            return json(response, answer);
        }
        return false;
    }

    private static boolean scheduling(StubServer.Request request, StubServer.Response response) throws IOException {
        String authorization = String.valueOf(request.header("Authorization"));
        String patient = authorization.startsWith("Bearer ") ? TOKENS.get(authorization.substring(7)) : null;
        Map<String, List<String>> query = parse(request.query);
        if (patient == null || !patient.equals(first(query, "patient"))) {
            response.send(401, "application/json", "{\"error\":\"invalid_token\"}");
            return true;
        }
        // the visits of the patient the token was issued for, by account
        JsonElement visits = JsonParser.parseString(StubServer.readData("findcare/visits.json")).getAsJsonObject().get(patient.substring("patient-".length()));
        JsonArray appointments = visits == null ? new JsonArray() : visits.getAsJsonObject().getAsJsonArray("past");
        switch (request.path) {
            case "/scheduling/past-appointments":
                int count = first(query, "count").isEmpty() ? appointments.size() : Integer.parseInt(first(query, "count"));
                JsonArray some = new JsonArray();
                for (int i = 0; i < Math.min(count, appointments.size()); i++) {
                    some.add(appointments.get(i));
                }
                JsonObject answer = new JsonObject();
                answer.add("Appointments", some);
                return json(response, answer);
            case "/scheduling/upcoming-appointments":
                JsonObject upcoming = new JsonObject();
                upcoming.add("Appointments", visits == null ? new JsonArray() : visits.getAsJsonObject().get("upcoming"));
                return json(response, upcoming);
            case "/scheduling/pcp":
                JsonObject pcp = new JsonObject();
                JsonArray pcps = new JsonArray();
                if (appointments.size() > 0) {
                    JsonObject provider = appointments.get(0).getAsJsonObject().getAsJsonArray("ProviderDepartments")
                            .get(0).getAsJsonObject().getAsJsonObject("Provider");
                    JsonObject entry = new JsonObject();
                    entry.addProperty("Name", provider.get("Name").getAsString());
                    entry.addProperty("Type", "PCP");
                    pcps.add(entry);
                }
                pcp.add("PCPs", pcps);
                return json(response, pcp);
            default:
                return false;
        }
    }

    // ---- helpers ----

    private static synchronized List<JsonObject> doctorList() throws IOException {
        if (doctors == null) {
            doctors = JsonParser.parseString(StubServer.readData("findcare/doctors.json")).getAsJsonObject().getAsJsonArray("doctors");
        }
        return objects(doctors);
    }

    private static synchronized List<JsonObject> locationList() throws IOException {
        if (locationData == null) {
            locationData = JsonParser.parseString(StubServer.readData("findcare/locations.json")).getAsJsonObject();
        }
        return objects(locationData.getAsJsonArray("locations").deepCopy());
    }

    /** The point of the zip code a "near" filter names, or null. */
    private static double[] nearPoint(Map<String, List<String>> query) throws IOException {
        String zip = first(query, "near");
        locationList();
        if (zip.isEmpty() || !locationData.getAsJsonObject("zips").has(zip)) {
            return null;
        }
        JsonArray point = locationData.getAsJsonObject("zips").getAsJsonArray(zip);
        return new double[]{point.get(0).getAsDouble(), point.get(1).getAsDouble()};
    }

    /** Great-circle distance in miles. */
    static double miles(double[] from, double lat, double lng) {
        double dLat = Math.toRadians(lat - from[0]);
        double dLng = Math.toRadians(lng - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Every word of the keywords appears in the text (any case); no keywords match everything. */
    private static boolean keywordsMatch(Map<String, List<String>> query, String text) {
        String lower = text.toLowerCase(Locale.US);
        for (String word : first(query, "keywords").toLowerCase(Locale.US).trim().split("\\s+")) {
            if (!word.isEmpty() && !lower.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static JsonArray page(List<JsonObject> matches, Map<String, List<String>> query) {
        int page = first(query, "page").isEmpty() ? 0 : Integer.parseInt(first(query, "page"));
        JsonArray result = new JsonArray();
        for (int i = page * PAGE_SIZE; i < Math.min(matches.size(), (page + 1) * PAGE_SIZE); i++) {
            result.add(matches.get(i));
        }
        return result;
    }

    private static JsonObject counts(List<JsonObject> items, Function<JsonObject, List<String>> keys, List<String> always) {
        Map<String, Integer> counts = new TreeMap<>();
        for (JsonObject item : items) {
            for (String key : new LinkedHashSet<>(keys.apply(item))) {
                counts.merge(key, 1, Integer::sum);
            }
        }
        Map<String, Integer> ordered = new LinkedHashMap<>();
        always.forEach(key -> ordered.put(key, counts.getOrDefault(key, 0)));
        ordered.putAll(counts);
        return new Gson().toJsonTree(ordered).getAsJsonObject();
    }

    private static List<JsonObject> filter(List<JsonObject> items, Predicate<JsonObject> predicate) {
        return items.stream().filter(predicate).collect(Collectors.toList());
    }

    private static JsonArray strings(List<JsonObject> items, Function<JsonObject, String> text) {
        JsonArray result = new JsonArray();
        items.forEach(item -> result.add(text.apply(item)));
        return result;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> result = new ArrayList<>();
        if (array != null) {
            array.forEach(e -> result.add(e.getAsJsonObject()));
        }
        return result;
    }

    private static List<String> labels(JsonObject item, String list, String field) {
        List<String> result = new ArrayList<>();
        for (JsonObject entry : objects(item.getAsJsonArray(list))) {
            if (entry.has(field) && !entry.get(field).isJsonNull()) {
                result.add(entry.get(field).getAsString());
            }
        }
        return result;
    }

    private static String str(JsonObject item, String field) {
        JsonElement value = item.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The first "value" of a field held as a list of {value: ...}. */
    private static String value(JsonObject item, String field) {
        List<String> values = labels(item, field, "value");
        return values.isEmpty() ? "" : values.get(0);
    }

    private static boolean json(StubServer.Response response, JsonElement body) {
        response.send(200, "application/json; charset=utf-8", body.toString());
        return true;
    }

    /** Query parameters by name; a repeated "name[]" gives several values. */
    static Map<String, List<String>> parse(String query) throws UnsupportedEncodingException {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (key.endsWith("[]")) {
                key = key.substring(0, key.length() - 2);
            }
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private static Map<String, List<String>> without(Map<String, List<String>> query, String key) {
        Map<String, List<String>> rest = new LinkedHashMap<>(query);
        rest.remove(key);
        return rest;
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null || values.isEmpty() || values.get(0) == null ? "" : values.get(0);
    }

    private static List<String> all(Map<String, List<String>> query, String key) {
        return query.getOrDefault(key, List.of());
    }

    /** Fields of a url-encoded or multipart form body. */
    private static Map<String, String> form(StubServer.Request request) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<>();
        String type = String.valueOf(request.header("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
            for (String part : request.body.split(java.util.regex.Pattern.quote(boundary))) {
                int name = part.indexOf("name=\"");
                int split = part.indexOf("\r\n\r\n");
                if (name >= 0 && split > name) {
                    String key = part.substring(name + 6, part.indexOf('"', name + 6));
                    String value = part.substring(split + 4);
                    fields.put(key, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
                }
            }
        } else {
            parse(request.body).forEach((key, values) -> fields.put(key, values.get(0)));
        }
        return fields;
    }
}
