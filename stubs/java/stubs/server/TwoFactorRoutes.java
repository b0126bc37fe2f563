// Stand-in for the portal's two-factor settings of a signed-in user (_2021/Authentication/
// GetTwoFactorInformation, UpdateTwoFactorOptIn), from stubs/data/twofactor.json; changes are kept.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TwoFactorRoutes {
    /** Each user's two-factor settings: user id -> {"Enabled"}. */
    public static final Map<String, JsonObject> SETTINGS = new ConcurrentHashMap<>();

    private TwoFactorRoutes() {
    }

    public static void register() {
        StubServer.route("/MyChart/", TwoFactorRoutes::handle);
    }

    private static boolean handle(StubServer.Request request, StubServer.Response response) throws IOException {
        String path = request.path;
        boolean read = path.endsWith("/Authentication/GetTwoFactorInformation");
        if (!read && !path.endsWith("/Authentication/UpdateTwoFactorOptIn")) {
            return false;
        }
        String user = LibraryRoutes.userOf(request);
        if (user == null) {
            return CoreRoutes.envelopeError(response, "Not signed in");
        }
        JsonObject settings = SETTINGS.computeIfAbsent(user, TwoFactorRoutes::stored);
        if (!read) {
            JsonObject body = new JsonParser().parse(request.body).getAsJsonObject();
            settings.addProperty("Enabled", body.get("Enabled").getAsBoolean());
        }
        return CoreRoutes.envelope(response, settings);
    }

    private static JsonObject stored(String user) {
        try {
            JsonObject users = new JsonParser().parse(StubServer.readData("twofactor.json")).getAsJsonObject().getAsJsonObject("users");
            if (users.has(user)) {
                return users.getAsJsonObject(user).deepCopy();
            }
            JsonObject off = new JsonObject();
            off.addProperty("Enabled", false);
            return off;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
