// Stand-in for the portal's core services: the web session (login tokens, page URLs within the
// session, and the pages a web view loads, with the account pages of the organization directory)
// and the how-to videos, from stubs/data/patient.json.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CoreRoutes {
    private static final String BASE = "/MyChart/";
    private static final String SESSION_COOKIE = "MyChartSession";

    /** One-time login tokens handed out for web pages: token -> mode. */
    private static final Map<String, String> LOGIN_TOKENS = new ConcurrentHashMap<>();
    /** Web sessions signed in through a login token: session id -> user id. */
    static final Map<String, String> WEB_SESSIONS = new ConcurrentHashMap<>();
    /** How often each video was started (LogVideoView). */
    static final Map<String, Integer> VIDEO_VIEWS = new ConcurrentHashMap<>();

    private CoreRoutes() {
    }

    /** Whether the user has a web session signed in (the state a login token and logout change). */
    public static boolean hasWebSession(String userId) {
        return WEB_SESSIONS.containsValue(userId);
    }

    public static void register() {
        StubServer.route(BASE, CoreRoutes::handle);
    }

    private static boolean handle(StubServer.Request request, StubServer.Response response) throws IOException {
        String path = request.path;
        if (path.endsWith("/MyChartWeb/GetLoginToken")) {
            return loginToken(request, response);
        } else if (path.endsWith("/MyChartWeb/GetMyChartUrl")) {
            return myChartUrl(request, response);
        } else if (path.endsWith("/HowToVideos/GetVideoLink")) {
            return videoLink(request, response);
        } else if (path.endsWith("/HowToVideos/LogVideoView")) {
            return logVideoView(request, response);
        }
        return page(request, response, path.substring(BASE.length()));
    }

    //region JSON services
    private static boolean loginToken(StubServer.Request request, StubServer.Response response) {
        if (StubServer.userOf(request) == null) {
            return envelopeError(response, "Not signed in");
        }
        String mode = string(body(request), "Mode");
        String token = UUID.randomUUID().toString();
        LOGIN_TOKENS.put(token, StubServer.userOf(request) + "|" + mode);
        JsonObject answer = new JsonObject();
        answer.addProperty("RedirectURL", StubServer.baseUrl() + BASE + "Authentication/Login?token=" + token);
        answer.addProperty("IsSSOPost", false);
        return envelope(response, answer);
    }

    private static boolean myChartUrl(StubServer.Request request, StubServer.Response response) {
        if (StubServer.userOf(request) == null) {
            return envelopeError(response, "Not signed in");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("RedirectURL", StubServer.baseUrl() + BASE + pageFor(string(body(request), "Mode")));
        answer.add("AllowedHosts", new JsonParser().parse("[\"127.0.0.1\"]"));
        return envelope(response, answer);
    }

    private static boolean videoLink(StubServer.Request request, StubServer.Response response) throws IOException {
        if (StubServer.userOf(request) == null) {
            return envelopeError(response, "Not signed in");
        }
        String name = string(body(request), "VideoName");
        JsonElement url = record().getAsJsonObject("videos").get(name);
        if (url == null) {
            return envelope(response, null);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("VideoName", name);
        answer.addProperty("VideoURL", StubServer.baseUrl() + BASE + url.getAsString());
        return envelope(response, answer);
    }

    private static boolean logVideoView(StubServer.Request request, StubServer.Response response) {
        if (StubServer.userOf(request) == null) {
            return envelopeError(response, "Not signed in");
        }
        VIDEO_VIEWS.merge(string(body(request), "VideoName"), 1, Integer::sum);
        return envelope(response, null);
    }
    //endregion

    //region web pages
    /** The page a mode opens within a web session. */
    private static String pageFor(String mode) {
        if ("logout".equals(mode)) {
            return "logout";
        } else if ("keepalive".equals(mode)) {
            return "keepalive";
        } else if ("keepaliveasp".equals(mode)) {
            return "keepalive.asp";
        }
        return "inside.asp?mode=" + mode;
    }

    private static boolean page(StubServer.Request request, StubServer.Response response, String page) {
        String session = cookie(request, SESSION_COOKIE);
        boolean signedIn = session != null && WEB_SESSIONS.containsKey(session);
        switch (page) {
            case "Authentication/Login": {
                String userAndMode = LOGIN_TOKENS.remove(String.valueOf(query(request, "token")));
                if (userAndMode == null) {
                    return redirect(response, "login");
                }
                String id = UUID.randomUUID().toString();
                WEB_SESSIONS.put(id, userAndMode.substring(0, userAndMode.indexOf('|')));
                response.headers.put("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=" + BASE);
                String mode = userAndMode.substring(userAndMode.indexOf('|') + 1);
                return redirect(response, "initsession".equals(mode) ? "Home" : pageFor(mode));
            }
            case "logout":
                if (session != null) {
                    WEB_SESSIONS.remove(session);
                }
                return redirect(response, "bye.asp");
            case "login":
            case "bye.asp":
            case "signup":
            case "passwordrecovery":
            case "usernamerecovery":
                return html(response, page);
            case "Home":
            case "keepalive":
            case "keepalive.asp":
            case "inside.asp":
                return signedIn ? html(response, page) : redirect(response, "login");
            default:
                return false;
        }
    }
    //endregion

    //region helpers
    static JsonObject record() throws IOException {
        return new JsonParser().parse(StubServer.readData("patient.json")).getAsJsonObject();
    }

    private static JsonObject body(StubServer.Request request) {
        return request.body.isEmpty() ? new JsonObject() : new JsonParser().parse(request.body).getAsJsonObject();
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String query(StubServer.Request request, String name) {
        if (request.query == null) {
            return null;
        }
        for (String pair : request.query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String cookie(StubServer.Request request, String name) {
        String cookies = request.header("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    static boolean envelope(StubServer.Response response, JsonElement answer) {
        JsonObject envelope = new JsonObject();
        envelope.add("Response", answer);
        response.send(200, "application/json; charset=utf-8", envelope.toString());
        return true;
    }

    static boolean envelopeError(StubServer.Response response, String message) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("ErrorMessage", message);
        response.send(200, "application/json; charset=utf-8", envelope.toString());
        return true;
    }

    private static boolean redirect(StubServer.Response response, String page) {
        response.headers.put("Location", StubServer.baseUrl() + BASE + page);
        response.send(302, "text/html", "");
        return true;
    }

    private static boolean html(StubServer.Response response, String title) {
        response.send(200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body>" + title + "</body></html>");
        return true;
    }
    //endregion
}
