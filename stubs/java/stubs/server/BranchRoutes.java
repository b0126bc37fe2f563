// Stand-in for Branch's link service (the Branch SDK's session start, v1/install and v1/open under
// <server>/branch/): for the app's Branch key, answers with the data of the app link the SDK sends
// (android_app_link_url), from stubs/data/branch.json; a link it doesn't know gets an error answer.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.UUID;

public final class BranchRoutes {
    private BranchRoutes() {
    }

    public static void register() {
        StubServer.route("/branch/v1/", BranchRoutes::handle);
    }

    private static boolean handle(StubServer.Request request, StubServer.Response response) throws IOException {
        boolean install = request.path.equals("/branch/v1/install");
        if (!install && !request.path.equals("/branch/v1/open")) {
            return false;
        }
        JsonObject open = new JsonParser().parse(request.body).getAsJsonObject();
        JsonObject service = new JsonParser().parse(StubServer.readData("branch.json")).getAsJsonObject();
        if (!open.has("branch_key") || !open.get("branch_key").getAsString().equals(service.get("key").getAsString())) {
            response.send(400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Invalid or no Branch key\"}}");
            return true;
        }
        JsonObject data = new JsonObject();
        if (open.has("android_app_link_url")) {
            String link = open.get("android_app_link_url").getAsString();
            JsonObject links = service.getAsJsonObject("links");
            if (!links.has(link)) {
                response.send(404, "application/json", "{\"error\":{\"code\":404,\"message\":\"No link " + link + "\"}}");
                return true;
            }
            data = links.getAsJsonObject(link).deepCopy();
            data.addProperty("~referring_link", link);
        }
        data.addProperty("+clicked_branch_link", data.has("~referring_link"));
        data.addProperty("+is_first_session", install);
        String identity = install ? UUID.randomUUID().toString() : open.get("identity_id").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("session_id", UUID.randomUUID().toString());
        answer.addProperty("identity_id", identity);
        answer.addProperty("device_fingerprint_id", install ? UUID.randomUUID().toString() : open.get("device_fingerprint_id").getAsString());
        answer.addProperty("link", service.get("domain").getAsString() + "/?%24identity_id=" + identity);
        answer.addProperty("data", data.toString());
        response.send(200, "application/json", answer.toString());
        return true;
    }
}
