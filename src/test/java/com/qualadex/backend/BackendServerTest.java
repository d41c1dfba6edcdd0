package com.qualadex.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * The stand-in's rules that the app's sign-in and sync jobs rest on.
 */
public class BackendServerTest {

    private static final String SIGN_IN = "{\"user\":{\"email\":\"student@example.com\",\"password\":\"%s\"}}";

    private BackendServer mServer;
    /** Sent as the last-updated header when set. */
    private Long mLastUpdatedAt;

    @Before
    public void setUp() throws IOException {
        mServer = BackendServer.startInProcess();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void signInAnswersTheUserWithATokenAndRejectsAWrongPassword() throws IOException {
        assertEquals(401, call("POST", "user/sign_in", String.format(SIGN_IN, "wrong-password"), null).status);

        Reply reply = call("POST", "user/sign_in", String.format(SIGN_IN, "studying123"), null);
        assertEquals(200, reply.status);
        assertNotNull(reply.body.getAsJsonObject().get("authentication_token"));
    }

    @Test
    public void aPostedStateIsReturnedToItsUserOnlyAndAfterItsUpdateTime() throws IOException {
        JsonObject student = call("POST", "user/sign_in", String.format(SIGN_IN, "studying123"), null).body.getAsJsonObject();
        JsonObject other = call("POST", "user", "{\"user\":{\"first_name\":\"Other\",\"email\":\"other@example.com\","
                + "\"password\":\"password9\",\"password_confirmation\":\"password9\"}}", null).body.getAsJsonObject();
        String bookmark = "{\"bookmarkable_id\":7001,\"bookmarkable_type\":\"Topic\",\"deleted\":false}";

        assertEquals(401, call("POST", "bookmarks", bookmark, null).status);
        JsonObject stored = call("POST", "bookmarks", bookmark, student).body.getAsJsonArray().get(0).getAsJsonObject();

        assertEquals(stored.get("id"), only(call("GET", "bookmarks?bookmarkable_id=7001", null, student)).get("id"));
        assertEquals(0, call("GET", "bookmarks?bookmarkable_id=7001", null, other).body.getAsJsonArray().size());

        long updatedAt = stored.get("updated_at").getAsLong();
        mLastUpdatedAt = updatedAt - 1;
        assertEquals(stored.get("id"), only(call("GET", "bookmarks?bookmarkable_id=7001", null, student)).get("id"));
        mLastUpdatedAt = updatedAt;
        assertEquals(0, call("GET", "bookmarks?bookmarkable_id=7001", null, student).body.getAsJsonArray().size());
    }

    // ---- Helpers ----

    private static final class Reply {
        int status;
        JsonElement body;
    }

    private static JsonObject only(Reply reply) {
        JsonArray rows = reply.body.getAsJsonArray();
        assertEquals(1, rows.size());
        return rows.get(0).getAsJsonObject();
    }

    private Reply call(String method, String path, String body, JsonObject user) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(mServer.getBaseUrl() + "/" + path).toURL().openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            connection.setRequestProperty(BackendServer.HEADER_USER_EMAIL, user.get("email").getAsString());
            connection.setRequestProperty(BackendServer.HEADER_USER_TOKEN, user.get("authentication_token").getAsString());
        }
        if (mLastUpdatedAt != null) {
            connection.setRequestProperty(BackendServer.HEADER_LAST_UPDATED_AT, String.valueOf(mLastUpdatedAt));
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        try (InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            reply.body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return reply;
    }
}
