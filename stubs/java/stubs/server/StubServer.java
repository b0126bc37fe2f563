// Stand-in for the servers the app talks to (the patient portal, find-a-doctor / find-a-location,
// OAuth and scheduling): one JDK HTTP server on 127.0.0.1 and a free port, started by tests and by
// the start command, never by the app. Each part registers its routes from its own class.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {
    /** Answers one request; returns false when it does not handle the path. */
    public interface Route {
        boolean handle(Request request, Response response) throws IOException;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, java.util.List<String>> headers;
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            body = readAll(exchange.getRequestBody());
        }

        public String header(String name) {
            java.util.List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    public static final class Response {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new ConcurrentHashMap<>();

        public Response send(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    /** Where the servers' data files are: stubs/data under the project directory. */
    public static final Path DATA = Paths.get(System.getProperty("stubs.data", "stubs/data"));

    private static final Map<String, java.util.List<Route>> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static HttpsServer secureServer;

    private StubServer() {
    }

    /** Registers a part's routes under a path prefix; several parts may share a prefix. */
    public static void route(String prefix, Route route) {
        ROUTES.computeIfAbsent(prefix, p -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(route);
    }

    /** Starts the server once per JVM; returns its base URL, e.g. http://127.0.0.1:40123 */
    public static synchronized String start() throws IOException {
        if (server == null) {
            // each part's routes:
            CoreRoutes.register();
            CovidRoutes.register();
            ComponentsRoutes.register();
            LibraryRoutes.register();
            HealthSummaryRoutes.register();
            AppointmentRoutes.register();
            FindCareRoutes.register();
            TwoFactorRoutes.register();
            BranchRoutes.register();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        return baseUrl();
    }

    /**
     * The same routes over https on another free port, for clients that call only https (the
     * Branch SDK); this process's https connections trust its certificate (stubs/data/stubserver.p12,
     * made for 127.0.0.1). Returns its base URL, e.g. https://127.0.0.1:40124
     */
    public static synchronized String startSecure() throws Exception {
        start();
        if (secureServer == null) {
            char[] password = "stubserver".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(DATA.resolve("stubserver.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
            secureServer.createContext("/", StubServer::dispatch);
            secureServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            secureServer.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        return "https://127.0.0.1:" + secureServer.getAddress().getPort();
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Issues a token for a signed-in user (the sign-in route calls this); returns the token. */
    public static String issueToken(String userId) {
        String token = java.util.UUID.randomUUID().toString();
        TOKENS.put(token, userId);
        return token;
    }

    /** Replaces an issued token by another for the same user (the old one is no longer accepted). */
    public static void replaceToken(String old, String token) {
        String userId = TOKENS.remove(old);
        if (userId != null) {
            TOKENS.put(token, userId);
        }
    }

    /** The user whose issued token the request carries ("Authorization: MyChart <token>"), or null. */
    public static String userOf(Request request) {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("MyChart ")) {
            return null;
        }
        return TOKENS.get(authorization.substring("MyChart ".length()));
    }

    public static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        Response response = new Response().send(404, "text/plain", "no route for " + request.path);
        // longest prefix first; the first route that handles the path answers it
        java.util.List<String> prefixes = new java.util.ArrayList<>();
        for (String prefix : ROUTES.keySet()) {
            if (request.path.startsWith(prefix)) {
                prefixes.add(prefix);
            }
        }
        prefixes.sort((a, b) -> b.length() - a.length());
        try {
            boolean handled = false;
            for (String prefix : prefixes) {
                for (Route route : ROUTES.get(prefix)) {
                    if (!handled && route.handle(request, response)) {
                        handled = true;
                    }
                }
            }
            if (!handled && !prefixes.isEmpty()) {
                response.send(404, "text/plain", "not handled: " + request.path);
            }
        } catch (RuntimeException e) {
            response.send(500, "text/plain", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
