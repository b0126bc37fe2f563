// Stand-in for the portal's mobile sign-in services and the organization directory the library
// calls (XML): directory, password and device sign-in, devices, patient accesses, terms, custom
// strings, organization, branding, password change, web-page login tokens (posted for single
// sign-on pages) and documents (webblobfile.asp, as PDF); signed-in answers rotate the ticket.
// Users and settings come from stubs/data/patient.json and stubs/data/library.json; what a call
// changes is kept.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LibraryRoutes {
    private static final String BASE = "/MyChart/";
    private static final String DIRECTORY = "/directory/";

    /** Session tickets the sign-in handed out: ticket -> user id. */
    private static final Map<String, String> TICKETS = new ConcurrentHashMap<>();
    /** Devices added for passcode and biometric sign-in: device id -> user id. */
    static final Map<String, String> DEVICES = new ConcurrentHashMap<>();
    /** Passwords changed since the data was read: user id -> password. */
    private static final Map<String, String> CHANGED_PASSWORDS = new ConcurrentHashMap<>();
    /** Users who accepted the terms since the data was read. */
    private static final Set<String> TERMS_ACCEPTED = ConcurrentHashMap.newKeySet();
    /** One-time tokens for web pages: token -> user id and mode. */
    private static final Map<String, String[]> WEB_TOKENS = new ConcurrentHashMap<>();

    private LibraryRoutes() {
    }

    public static void register() {
        StubServer.route(DIRECTORY, LibraryRoutes::directory);
        StubServer.route(BASE + "mobile/", (request, response) -> mobile(request, response) && rotateTicket(request, response));
        StubServer.route(BASE + "branding/", LibraryRoutes::branding);
        StubServer.route(BASE + "webblobfile.asp", LibraryRoutes::document);
    }

    //region organization directory
    private static boolean directory(StubServer.Request request, StubServer.Response response) throws IOException {
        if (!request.path.endsWith("orginfo.xml")) {
            return false;
        }
        JsonObject directory = data().getAsJsonObject("directory");
        StringBuilder xml = new StringBuilder("<ArrayOfWebServer>");
        for (JsonElement element : directory.getAsJsonArray("organizations")) {
            JsonObject org = element.getAsJsonObject();
            xml.append("<WebServer>")
                    .append(element("OrgID", org, "orgId"))
                    .append(element("name", org, "name"))
                    .append(element("WebsiteName", org, "websiteName"))
                    .append(element("MyChartBrandName", org, "brandName"))
                    .append(tag("url", StubServer.baseUrl() + org.get("path").getAsString()))
                    .append("<ArrayOfOptions>");
            for (Map.Entry<String, JsonElement> option : org.getAsJsonObject("options").entrySet()) {
                String value = option.getValue().getAsString();
                xml.append(tag("key", option.getKey())).append(tag("value", value.startsWith("/") ? StubServer.baseUrl() + value : value));
            }
            xml.append("</ArrayOfOptions></WebServer>");
        }
        xml.append(tag("ReportAddress", StubServer.baseUrl() + DIRECTORY + "report"))
                .append(tag("ConnectionTestTimeout", directory.get("connectionTestTimeout").getAsString()))
                .append("</ArrayOfWebServer>");
        return xml(response, xml.toString());
    }
    //endregion

    //region mobile services
    private static boolean mobile(StubServer.Request request, StubServer.Response response) throws IOException {
        String service = request.path.substring((BASE + "mobile/").length());
        // the namespace (e.g. 2010) comes first
        service = service.substring(service.indexOf('/') + 1);
        if (service.equals("authenticate")) {
            return authenticate(request, response, false);
        } else if (service.equals("auth/device/authenticate")) {
            return authenticate(request, response, true);
        } else if (service.equals("webLogin")) {
            return webLogin(request, response);
        }
        String userId = userOf(request);
        if (userId == null) {
            response.send(401, "text/plain", "not signed in");
            return true;
        }
        if (service.equals("addDevice")) {
            // the device is added with the user's password, verified here
            String deviceId = value(request.body, "DeviceID");
            boolean verified = password(user(userId)).equals(value(request.body, "Password"));
            if (verified) {
                DEVICES.put(deviceId, userId);
            }
            return xml(response, "<AddDeviceResponse>" + tag("Status", verified ? "Success" : "Failed") + tag("DeviceID", deviceId) + "</AddDeviceResponse>");
        } else if (service.equals("patientAccesses")) {
            return patientAccesses(userId, response);
        } else if (service.startsWith("customStrings")) {
            StringBuilder xml = new StringBuilder("<dict>");
            for (Map.Entry<String, JsonElement> entry : data().getAsJsonObject("customStrings").entrySet()) {
                xml.append(tag("key", entry.getKey())).append(tag("string", entry.getValue().getAsString()));
            }
            return xml(response, xml.append("</dict>").toString());
        } else if (service.startsWith("termsConditions")) {
            return xml(response, tag("string", data().get("termsConditions").getAsString()));
        } else if (service.startsWith("proxyDisclaimer")) {
            return xml(response, tag("string", data().get("proxyDisclaimer").getAsString()));
        } else if (service.equals("acceptTermsConditions")) {
            TERMS_ACCEPTED.add(userId);
            return xml(response, tag("boolean", "true"));
        } else if (service.startsWith("organization/")) {
            JsonObject org = CoreRoutes.record().getAsJsonObject("organization");
            return xml(response, "<Organization>" + element("OrgID", org, "id") + element("Name", org, "name") + "</Organization>");
        } else if (service.equals("changePassword")) {
            JsonObject user = user(userId);
            boolean changed = user != null && password(user).equals(value(request.body, "OldPassword"));
            if (changed) {
                CHANGED_PASSWORDS.put(userId, value(request.body, "NewPassword"));
            }
            return xml(response, tag("boolean", String.valueOf(changed)));
        } else if (service.equals("getMyChartLoginToken")) {
            String token = UUID.randomUUID().toString();
            String mode = value(request.body, "Mode");
            WEB_TOKENS.put(token, new String[]{userId, mode == null ? "" : mode});
            // a single sign-on page (library.json "ssoPostModes") is opened by posting the token
            boolean ssoPost = data().getAsJsonArray("ssoPostModes").contains(new JsonPrimitive(String.valueOf(mode)));
            return xml(response, "<GetMyChartLoginTokenResponse>"
                    + tag("Url", StubServer.baseUrl() + BASE + "mobile/webLogin" + (ssoPost ? "" : "?token=" + token))
                    + "<AllowedHosts>" + tag("string", "127.0.0.1") + "</AllowedHosts>"
                    + tag("SsoPost", String.valueOf(ssoPost)) + (ssoPost ? tag("SsoPostData", "token=" + token) : "")
                    + "</GetMyChartLoginTokenResponse>");
        }
        return false;
    }

    /**
     * A password (or, for a device sign-in, a device added by the user and the stored password)
     * signs the user in; the answer carries the ticket, the account and what the user may do.
     */
    private static boolean authenticate(StubServer.Request request, StubServer.Response response, boolean device) throws IOException {
        String username = value(request.body, "Username");
        String password = value(request.body, "Password");
        JsonObject user = userByName(username);
        if (user == null) {
            return authenticateResponse(response, device ? "SecondaryLoginInvalidAuthToken" : "Failed", "");
        }
        String userId = user.get("id").getAsString();
        if (device && !userId.equals(DEVICES.get(String.valueOf(value(request.body, "DeviceID"))))) {
            return authenticateResponse(response, "SecondaryLoginDeviceNotFound", "");
        }
        if (!password(user).equals(password)) {
            return authenticateResponse(response, device ? "SecondaryLoginPasswordChanged" : "Failed", "");
        }
        JsonObject account = data().getAsJsonObject("account");
        boolean expired = bool(user, "passwordExpired") && !CHANGED_PASSWORDS.containsKey(userId);
        boolean termsPending = bool(user, "termsPending") && !TERMS_ACCEPTED.contains(userId);
        String ticket = StubServer.issueToken(userId);
        TICKETS.put(ticket, userId);
        JsonObject org = CoreRoutes.record().getAsJsonObject("organization");
        StringBuilder body = new StringBuilder()
                .append(tag("Ticket", ticket))
                .append(tag("Username", username))
                .append(element("Name", user, "name"))
                .append(element("AccountID", user, "id"))
                .append(tag("IsPatient", "true"))
                .append(list("AccessTypes", isMainUser(userId) ? account.getAsJsonArray("accessTypes") : single("PATIENT")))
                .append(list("SecurityPoints", account.getAsJsonArray("securityPoints")))
                .append(tag("TermsConditions", termsPending ? "TERMS" : "NONE"))
                .append(tag("IdleTimeout", account.get("idleTimeoutMinutes").getAsString()))
                .append(element("Features2014", account, "features2014"))
                .append(tag("TicketEncryptionMethod", "1"))
                .append(tag("Features2017", account.get(expired ? "features2017PasswordServices" : "features2017").getAsString()))
                .append(element("Features2018", account, "features2018"))
                .append(element("Features2019", account, "features2019"))
                .append(element("Features2020", account, "features2020"))
                .append(element("Features2021", account, "features2021"))
                .append(element("WebsiteName", org, "websiteName"));
        return authenticateResponse(response, expired ? "PasswordExpired" : "Success", body.toString());
    }

    private static boolean authenticateResponse(StubServer.Response response, String status, String body) {
        return xml(response, "<AuthenticateResponse>" + tag("Status", status) + body + "</AuthenticateResponse>");
    }

    /** The patients the main user may see besides themselves. */
    private static boolean patientAccesses(String userId, StubServer.Response response) throws IOException {
        StringBuilder xml = new StringBuilder("<ArrayOfPatientAccess>");
        if (isMainUser(userId)) {
            JsonArray points = data().getAsJsonObject("account").getAsJsonArray("proxySecurityPoints");
            for (JsonElement element : CoreRoutes.record().getAsJsonArray("patients")) {
                JsonObject patient = element.getAsJsonObject();
                if (!patient.get("id").getAsString().equals(userId)) {
                    xml.append("<PatientAccess>").append(element("AccountID", patient, "id")).append(element("Name", patient, "name"))
                            .append(list("SecurityPoints", points)).append("</PatientAccess>");
                }
            }
        }
        return xml(response, xml.append("</ArrayOfPatientAccess>").toString());
    }

    /** A web page opened with a login token: the web session starts and the mode's page shows. */
    private static boolean webLogin(StubServer.Request request, StubServer.Response response) {
        String query = request.query == null ? request.body : request.query;
        String[] userAndMode = WEB_TOKENS.remove(query.replace("token=", ""));
        if (userAndMode == null) {
            response.headers.put("Location", StubServer.baseUrl() + BASE + "login");
            response.send(302, "text/html", "");
            return true;
        }
        String session = UUID.randomUUID().toString();
        CoreRoutes.WEB_SESSIONS.put(session, userAndMode[0]);
        response.headers.put("Set-Cookie", "MyChartSession=" + session + "; Path=" + BASE);
        response.headers.put("Location", StubServer.baseUrl() + BASE + "inside.asp?mode=" + userAndMode[1]);
        response.send(302, "text/html", "");
        return true;
    }
    //endregion

    /** A document of the record (library.json "documents", by id) as a PDF. */
    private static boolean document(StubServer.Request request, StubServer.Response response) throws IOException {
        JsonElement text = data().getAsJsonObject("documents").get(String.valueOf(request.query).replace("id=", ""));
        if (text == null) {
            return false;
        }
        response.send(200, "application/pdf", "");
        if (!request.method.equals("HEAD")) {
            response.body = CovidRoutes.pdfFile(text.getAsString());
        }
        return true;
    }

    private static boolean branding(StubServer.Request request, StubServer.Response response) throws IOException {
        String name = request.path.substring((BASE + "branding/").length());
        JsonElement branding = data().getAsJsonObject("branding").get(name);
        if (branding == null) {
            return false;
        }
        StringBuilder xml = new StringBuilder("<BrandingConfiguration>")
                .append(element("LogoPath", branding.getAsJsonObject(), "logoPath")).append("<Colors>");
        for (Map.Entry<String, JsonElement> color : branding.getAsJsonObject().getAsJsonObject("colors").entrySet()) {
            xml.append(tag("key", color.getKey())).append(tag("value", color.getValue().getAsString()));
        }
        return xml(response, xml.append("</Colors></BrandingConfiguration>").toString());
    }

    //region data and helpers
    private static JsonObject data() throws IOException {
        return new JsonParser().parse(StubServer.readData("library.json")).getAsJsonObject();
    }

    /** The user whose ticket the request carries ("MyChart appId:ticket:deviceId"). */
    static String userOf(StubServer.Request request) {
        String authorization = request.header("Authorization");
        if (authorization == null) {
            return null;
        }
        String[] parts = authorization.replace("MyChart ", "").split(":");
        return parts.length == 3 ? TICKETS.get(parts[1]) : StubServer.userOf(request);
    }

    /**
     * An answer of the signed-in services rotates the ticket: the new one goes in the ticket header,
     * and from then on only it is accepted, in the form the library sends it (the sign-in named AES,
     * method 1). Returns true: the request is answered.
     */
    private static boolean rotateTicket(StubServer.Request request, StubServer.Response response) {
        String userId = userOf(request);
        String[] parts = String.valueOf(request.header("Authorization")).replace("MyChart ", "").split(":");
        if (userId == null || parts.length != 3 || request.path.endsWith("authenticate")) {
            return true;
        }
        String ticket = UUID.randomUUID().toString();
        String sent = encrypted(ticket);
        TICKETS.remove(parts[1]);
        TICKETS.put(sent, userId);
        StubServer.replaceToken(parts[1], sent);
        response.headers.put("X-Epic-Authenticator", ticket);
        return true;
    }

    /** The ticket as the AES method encrypts it: the key from the shared scramble key, zero IV, Base64. */
    private static String encrypted(String ticket) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] hash = sha1.digest("PLACEHOLDER".getBytes(StandardCharsets.US_ASCII));
            byte[] pad = new byte[64];
            for (int i = 0; i < pad.length; i++) {
                pad[i] = (byte) (0x36 ^ (i < hash.length ? hash[i] : 0));
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha1.digest(pad), 16), "AES"), new IvParameterSpec(new byte[16]));
            return Base64.getEncoder().encodeToString(cipher.doFinal(ticket.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isMainUser(String userId) throws IOException {
        return CoreRoutes.record().getAsJsonObject("user").get("id").getAsString().equals(userId);
    }

    private static JsonObject userByName(String username) throws IOException {
        JsonObject main = CoreRoutes.record().getAsJsonObject("user");
        if (main.get("username").getAsString().equalsIgnoreCase(String.valueOf(username))) {
            return main;
        }
        for (JsonElement element : data().getAsJsonArray("users")) {
            if (element.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(String.valueOf(username))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject user(String userId) throws IOException {
        JsonObject main = CoreRoutes.record().getAsJsonObject("user");
        if (main.get("id").getAsString().equals(userId)) {
            return main;
        }
        for (JsonElement element : data().getAsJsonArray("users")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(userId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String password(JsonObject user) {
        String changed = CHANGED_PASSWORDS.get(user.get("id").getAsString());
        return changed != null ? changed : user.get("password").getAsString();
    }

    private static boolean bool(JsonObject object, String name) {
        return object.has(name) && object.get(name).getAsBoolean();
    }

    private static JsonArray single(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    /** The text of the request element with that local name, or null. */
    private static String value(String xml, String name) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String element(String name, JsonObject object, String field) {
        return object.has(field) ? tag(name, object.get(field).getAsString()) : "";
    }

    private static String list(String name, JsonArray values) {
        StringBuilder xml = new StringBuilder("<" + name + ">");
        for (JsonElement value : values) {
            xml.append(tag("string", value.getAsString()));
        }
        return xml.append("</").append(name).append(">").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static boolean xml(StubServer.Response response, String body) {
        response.send(200, "text/xml; charset=utf-8", body);
        return true;
    }
    //endregion
}
