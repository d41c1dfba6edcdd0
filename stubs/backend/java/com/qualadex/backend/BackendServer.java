/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 (the
 * JDK's own com.sun.net.httpserver) that serves the seed in stubs/backend/data below /api/v3 and
 * keeps what users post in memory (see BackendStore for the data files and the rules).
 *
 * Start: stubs/backend/run [PORT] [DATA_FOLDER], or in a test:
 *     BackendServer server = BackendServer.startInProcess();   // a free port, a fresh seed
 *     server.getBaseUrl();                                      // http://127.0.0.1:PORT/api/v3
 *     server.stop();
 *
 * Endpoints, below the base URL (bodies and answers are JSON; an error answers {"error": "..."}):
 *   GET    <path>, <path>/<id>       every content resource of the data folder: a bare array of
 *                                    rows (query parameters filter by field equality), or one row
 *   POST   user/sign_in              {"user":{"email","password"}} -> 200 the user with its
 *                                    authentication_token; 401 on a wrong email or password
 *   POST   user                      registration, {"user":{"first_name","email","password",
 *                                    "password_confirmation"}} -> 201 the new user with its token;
 *                                    422 on a taken email or bad input
 *   POST   user/password             forgot password, {"user":{"email"}} -> 200 {"email"} and a
 *                                    reset token recorded (and logged); 404 for an unknown email
 *   PUT    user/password             {"user":{"reset_password_token","password",
 *                                    "password_confirmation"}} -> 200 the user; 422 on a bad token
 *   GET    user, user/<id>           (auth) the signed-in user, as a one-row array or the row
 *   PUT    user                      (auth) {"user":{"phone"}} or the rate-limit body {"user":
 *                                    {"current_credits","credits_updated_at"[,"credits_reset_at"]}}
 *                                    -> 200 the user with the fields stored
 *   GET    <state path>[/<id>]       (auth) the user's states (BackendStore.STATES)
 *   POST   <state path>              (auth) a state or an array of them, upserted by the state's
 *                                    identifying fields -> 200 the stored rows
 *   GET    purchase_receipts[/<id>]  (auth) the user's receipts
 *   GET    possibility_of_passing_states  (auth) the user's possibility of passing, computed
 *   GET    discussions[/<id>]        comments and replies with display_name, path, vote_count
 *                                    (times in milliseconds); ?scope=mine (auth) the user's own
 *   POST   discussions               (auth) {"resource_type","resource_id","message"[,"parent_id"]}
 *                                    -> 201 the comment or reply
 *   PUT    discussions/<id>          (auth, own comment) {"message"} -> 200
 *   DELETE discussions/<id>          (auth, own comment) -> 200, the comment leaves the lists
 *   GET    flashcard_meta_data/<id>  the flashcard's answer statistics over all users' states
 *   GET    asset_views?asset_id=&asset_type=  records a view -> {"asset_id","asset_type","view_count"}
 *   GET    social_proof              counts over the users and their flashcard states
 * (auth) means the two user headers below must name a user and its token, else 401. On the list
 * GETs, the last-updated header keeps rows updated after that epoch second, and the only-active
 * header ("true") drops deleted rows.
 */
package com.qualadex.backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    // ---- Headers (the same as the app's api_header_* strings) ----

    public static final String HEADER_USER_EMAIL = "X-User-Email";
    public static final String HEADER_USER_TOKEN = "X-User-Token";
    public static final String HEADER_LAST_UPDATED_AT = "X-Last-Updated-At";
    public static final String HEADER_ONLY_ACTIVE = "X-Only-Active";

    public static final String BASE_PATH = "/api/v3";
    public static final String DEFAULT_DATA = "stubs/backend/data";

    private static final String SIGN_IN = "sign_in";
    private static final String PASSWORD = "password";
    /** The discussions parameter that keeps the user's own ("scope=mine"). */
    private static final String SCOPE = "scope";
    private static final String SCOPE_MINE = "mine";

    // ---- Members ----

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final BackendStore mStore;
    private final boolean mVerbose;

    private BackendServer(int port, Path dataDir, boolean verbose) throws IOException {
        mVerbose = verbose;
        mStore = new BackendStore(dataDir);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newFixedThreadPool(4);
        mServer.setExecutor(mExecutor);
        mServer.createContext(BASE_PATH + "/", this::handle);
    }

    /** Starts a server on 127.0.0.1 with a fresh copy of the seed in the data folder. */
    public static BackendServer start(int port, Path dataDir) throws IOException {
        return start(port, dataDir, false);
    }

    private static BackendServer start(int port, Path dataDir, boolean verbose) throws IOException {
        BackendServer server = new BackendServer(port, dataDir, verbose);
        server.mServer.start();
        return server;
    }

    /**
     * Starts a server on a free port with the seed of the data folder named by the system property
     * "backend.data", or else stubs/backend/data (Maven runs the tests from the project folder).
     */
    public static BackendServer startInProcess() throws IOException {
        return start(0, Paths.get(System.getProperty("backend.data", DEFAULT_DATA)));
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/api/v3 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE_PATH;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        // Each request is logged; the server runs until the process is stopped.
        BackendServer server = start(port, data, true);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("backend stand-in: " + server.getBaseUrl() + " (data " + data.toAbsolutePath() + ")");
    }

    // ---- Routing ----

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonElement answer;
        try {
            String path = exchange.getRequestURI().getRawPath().substring(BASE_PATH.length() + 1);
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Answer result = route(exchange, exchange.getRequestMethod(), path);
            status = result.status();
            answer = result.body();
        } catch (BackendStore.Failure failure) {
            status = failure.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", failure.getMessage());
            answer = error;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            answer = error;
        }
        if (mVerbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        byte[] bytes = new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(HttpExchange exchange, String method, String path) throws IOException, BackendStore.Failure {
        String[] parts = path.split("/");
        String last = parts[parts.length - 1];
        Integer id = last.matches("\\d+") ? Integer.valueOf(last) : null;
        String resource = id == null ? path : path.substring(0, Math.max(0, path.length() - last.length() - 1));
        Map<String, String> query = query(exchange);
        boolean onlyActive = "true".equalsIgnoreCase(exchange.getRequestHeaders().getFirst(HEADER_ONLY_ACTIVE));
        Long lastUpdatedAt = lastUpdatedAt(exchange);

        if (path.equals(BackendStore.USER + "/" + SIGN_IN)) {
            require(method, "POST");
            return ok(200, mStore.signIn(objectBody(exchange)));
        }
        if (path.equals(BackendStore.USER + "/" + PASSWORD)) {
            if (method.equals("POST")) {
                return ok(200, mStore.requestPasswordReset(objectBody(exchange)));
            }
            require(method, "PUT");
            return ok(200, mStore.resetPassword(objectBody(exchange)));
        }
        if (path.equals(BackendStore.USER) && method.equals("POST")) {
            return ok(201, mStore.register(objectBody(exchange)));
        }
        if (resource.equals(BackendStore.USER)) {
            JsonObject user = user(exchange);
            if (method.equals("PUT") && id == null) {
                return ok(200, mStore.updateUser(user, objectBody(exchange)));
            }
            require(method, "GET");
            if (id == null) {
                JsonArray users = new JsonArray();
                users.add(mStore.publicUser(user));
                return ok(200, users);
            }
            if (id != BackendStore.intOf(user.get("id"))) {
                throw new BackendStore.Failure(404, "no user with id " + id);
            }
            return ok(200, mStore.publicUser(user));
        }
        if (resource.equals(BackendStore.DISCUSSIONS)) {
            if (id == null && method.equals("POST")) {
                return ok(201, mStore.addDiscussion(user(exchange), objectBody(exchange)));
            }
            if (id != null && method.equals("PUT")) {
                return ok(200, mStore.editDiscussion(user(exchange), id, objectBody(exchange)));
            }
            if (id != null && method.equals("DELETE")) {
                return ok(200, mStore.deleteDiscussion(user(exchange), id));
            }
            require(method, "GET");
            if (id != null) {
                return ok(200, mStore.discussion(id));
            }
            String scope = query.remove(SCOPE);
            return ok(200, mStore.discussions(SCOPE_MINE.equals(scope) ? user(exchange) : null, query));
        }
        if (resource.equals(BackendStore.FLASHCARD_META_DATA) && id != null) {
            require(method, "GET");
            return ok(200, mStore.flashcardMetaData(id));
        }
        if (path.equals(BackendStore.ASSET_VIEWS)) {
            require(method, "GET");
            return ok(200, mStore.viewAsset(query));
        }
        if (path.equals(BackendStore.SOCIAL_PROOF)) {
            require(method, "GET");
            return ok(200, mStore.socialProof());
        }
        if (path.equals(BackendStore.POSSIBILITY_OF_PASSING_STATES)) {
            require(method, "GET");
            return ok(200, mStore.possibilityOfPassing(user(exchange), lastUpdatedAt));
        }
        if (BackendStore.STATES.containsKey(resource)) {
            JsonObject user = user(exchange);
            if (id == null && method.equals("POST")) {
                return ok(200, mStore.postStates(user, resource, body(exchange)));
            }
            require(method, "GET");
            return ok(200, id == null ? mStore.states(user, resource, query, lastUpdatedAt, onlyActive)
                    : mStore.state(user, resource, id, onlyActive));
        }
        if (resource.equals(BackendStore.PURCHASE_RECEIPTS)) {
            require(method, "GET");
            JsonObject user = user(exchange);
            return ok(200, id == null ? mStore.purchaseReceipts(user, query, lastUpdatedAt, onlyActive)
                    : mStore.purchaseReceipt(user, id, onlyActive));
        }
        if (mStore.isResource(resource)) {
            require(method, "GET");
            return ok(200, id == null ? mStore.list(resource, query, lastUpdatedAt, onlyActive)
                    : mStore.one(resource, id, onlyActive));
        }
        throw new BackendStore.Failure(404, "no resource " + path);
    }

    private record Answer(int status, JsonElement body) {
    }

    private static Answer ok(int status, JsonElement body) {
        return new Answer(status, body);
    }

    private static void require(String method, String expected) throws BackendStore.Failure {
        if (!method.equals(expected)) {
            throw new BackendStore.Failure(405, method + " is not allowed here");
        }
    }

    /** The user the email and token headers name, or 401. */
    private JsonObject user(HttpExchange exchange) throws BackendStore.Failure {
        JsonObject user = mStore.authenticate(
                exchange.getRequestHeaders().getFirst(HEADER_USER_EMAIL),
                exchange.getRequestHeaders().getFirst(HEADER_USER_TOKEN));
        if (user == null) {
            throw new BackendStore.Failure(401, "a valid " + HEADER_USER_EMAIL + " and " + HEADER_USER_TOKEN + " are required");
        }
        return user;
    }

    private static Long lastUpdatedAt(HttpExchange exchange) throws BackendStore.Failure {
        String value = exchange.getRequestHeaders().getFirst(HEADER_LAST_UPDATED_AT);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return BackendStore.toSeconds(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            throw new BackendStore.Failure(400, HEADER_LAST_UPDATED_AT + " must be an epoch value");
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            query.put(name, value);
        }
        return query;
    }

    private static JsonElement body(HttpExchange exchange) throws IOException, BackendStore.Failure {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.trim().isEmpty() ? null : JsonParser.parseString(text);
        } catch (JsonParseException e) {
            throw new BackendStore.Failure(400, "the body is not JSON");
        }
    }

    private static JsonObject objectBody(HttpExchange exchange) throws IOException, BackendStore.Failure {
        JsonElement body = body(exchange);
        if (body == null || !body.isJsonObject()) {
            throw new BackendStore.Failure(422, "a JSON object body is required");
        }
        return body.getAsJsonObject();
    }
}
