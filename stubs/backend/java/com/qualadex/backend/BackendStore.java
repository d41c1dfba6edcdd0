/*
 * The backend stand-in's data and rules, held in memory: the seed is read from the data folder at
 * each start and never written back, so every start begins from the same seed.
 *
 * Files in the data folder (each a JSON array of objects, the snake_case fields of the models):
 *   <path>.json              a content resource served at /api/v3/<path> (e.g. catalog_pages.json,
 *                            navigation_groups.json); a path with a slash lives in a subfolder
 *   user.json                the accounts (with a "password" field, never sent out)
 *   <state path>.json        states that users posted before (each row has a user_id)
 *   purchase_receipts.json   receipts, each for one user_id: served to that user only
 *   discussions.json         comments and replies (user_id, resource_type, resource_id, parent_id,
 *                            message, created_at, updated_at)
 *   _server.json             settings of the computed answers (not served)
 * A time in a seed file may be written relative to the server's start as a string: "now",
 * "now-2h", "now+7d" (units s, m, h, d); it is read as that epoch second. A date may be written
 * as "today+30d" (days from the start's local date); it is read as that date, "yyyy-MM-dd".
 * A URL in a seed file may be a path of the server's own media, "/media/<name>.wav": it is read
 * as that path on this server, and an attachment with such a url gets, at start, a WAV file of
 * its duration (16-bit mono PCM at 8 kHz, a 440 Hz tone) that the server sends for it.
 */
package com.qualadex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class BackendStore {

    // ---- Paths (the same as the models' @Api paths) ----

    static final String USER = "user";
    static final String DISCUSSIONS = "discussions";
    static final String FLASHCARD_META_DATA = "flashcard_meta_data";
    static final String ASSET_VIEWS = "asset_views";
    static final String SOCIAL_PROOF = "social_proof";
    static final String POSSIBILITY_OF_PASSING_STATES = "possibility_of_passing_states";
    static final String PURCHASE_RECEIPTS = "purchase_receipts";
    static final String FLASHCARD_STATES = "flashcard_states";
    static final String RATING_STATES = "rating_states";
    static final String FLASHCARDS = "flashcards";
    static final String ANSWERS = "answers";
    static final String ATTACHMENTS = "attachments";
    /** The path prefix of the server's own media files. */
    static final String MEDIA_PATH = "/media/";

    /**
     * The state paths a user posts to, each with the fields that identify one state of a user:
     * a post whose identifying fields match a stored state of the same user replaces it.
     */
    static final Map<String, List<String>> STATES = new LinkedHashMap<>();

    static {
        STATES.put("bookmarks", Arrays.asList("bookmarkable_id", "bookmarkable_type", "context_id", "context_type"));
        STATES.put(FLASHCARD_STATES, Arrays.asList("flashcard_id", "category_id"));
        STATES.put("checklist_states", Collections.singletonList("checklist_id"));
        STATES.put("attachment_states", Collections.singletonList("attachment_id"));
        STATES.put("category_states", Collections.singletonList("category_id"));
        STATES.put(RATING_STATES, Arrays.asList("rateable_id", "rateable_type", "kind"));
        STATES.put("questions_answered_counts", Collections.singletonList("date"));
        STATES.put("todo_list_item_states", Collections.singletonList("todo_list_item_id"));
        STATES.put("user_profile_states", Collections.singletonList("column_name"));
        // One per user.
        STATES.put("user_states", Collections.emptyList());
        // The user's own quizzes: a post with the id of one of them updates it, any other adds one.
        STATES.put("user_quizzes", Collections.singletonList("id"));
    }

    /** The flashcard state field holding the answer a user gave (JSON); its answer ids feed the answer stats. */
    static final String STATE_ANSWER_DATA = "raw_answer_data";

    /** Fields the server keeps on stored rows; a post cannot set them. */
    private static final Set<String> SERVER_FIELDS = new HashSet<>(Arrays.asList("id", "user_id", "updated_at"));

    /** User fields never sent out. */
    private static final Set<String> PRIVATE_USER_FIELDS = new HashSet<>(Arrays.asList(
            "password", "reset_password_token", "reset_password_sent_at"));

    /** The user fields that the update call (UserPhone and UserRateLimit bodies) may change. */
    private static final Set<String> UPDATABLE_USER_FIELDS = new HashSet<>(Arrays.asList(
            "phone", "current_credits", "credits_updated_at", "credits_reset_at"));

    private static final Pattern RELATIVE_TIME = Pattern.compile("^now(?:([+-]\\d+)([smhd]))?$");
    private static final Pattern RELATIVE_DATE = Pattern.compile("^today([+-]\\d+)d$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final int PASSWORD_MIN_LENGTH = 8;

    /** A rejected request: the HTTP status and a message for the answer's "error" field. */
    static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // ---- Members ----

    private final Map<String, List<JsonObject>> mResources = new HashMap<>();
    private final List<JsonObject> mUsers = new ArrayList<>();
    private final Map<String, List<JsonObject>> mStates = new HashMap<>();
    private final List<JsonObject> mPurchaseReceipts = new ArrayList<>();
    private final List<JsonObject> mDiscussions = new ArrayList<>();
    /** "type:id" of an asset to its number of views. */
    private final Map<String, Integer> mAssetViews = new HashMap<>();
    /** User id to the epoch second of its last authenticated request. */
    private final Map<Integer, Long> mLastActive = new HashMap<>();
    /** User id to its last possibility-of-passing calculation. */
    private final Map<Integer, JsonObject> mPossibilityOfPassing = new HashMap<>();
    private final JsonObject mSettings;
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextId;
    /** The media files made for the seed's attachments, by path ("/media/704.wav"). */
    private final Map<String, byte[]> mMedia = new HashMap<>();

    BackendStore(Path dataDir, String origin) throws IOException {
        if (!Files.isDirectory(dataDir)) {
            throw new IOException("no data folder: " + dataDir);
        }
        JsonObject settings = new JsonObject();
        long start = now();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dataDir)) {
            files = walk.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }
        for (Path file : files) {
            String relative = dataDir.relativize(file).toString().replace('\\', '/');
            String path = relative.substring(0, relative.length() - ".json".length());
            JsonElement content = resolveMediaUrls(resolveTimes(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)), start), origin);
            if (path.startsWith("_")) {
                if (path.equals("_server")) {
                    settings = content.getAsJsonObject();
                }
                continue;
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement row : content.getAsJsonArray()) {
                rows.add(row.getAsJsonObject());
                mNextId = Math.max(mNextId, intOf(row.getAsJsonObject().get("id")));
            }
            if (path.equals(USER)) {
                mUsers.addAll(rows);
            } else if (STATES.containsKey(path)) {
                mStates.put(path, rows);
            } else if (path.equals(PURCHASE_RECEIPTS)) {
                mPurchaseReceipts.addAll(rows);
            } else if (path.equals(DISCUSSIONS)) {
                mDiscussions.addAll(rows);
            } else {
                mResources.put(path, rows);
            }
        }
        mSettings = settings;
        for (String path : STATES.keySet()) {
            mStates.computeIfAbsent(path, p -> new ArrayList<>());
        }
        for (JsonObject attachment : mResources.getOrDefault(ATTACHMENTS, Collections.emptyList())) {
            String url = stringOf(attachment.get("url"));
            if (url != null && url.startsWith(origin + MEDIA_PATH)) {
                long durationMs = attachment.has("duration") ? attachment.get("duration").getAsLong() : 0;
                mMedia.put(url.substring(origin.length()), wav(durationMs));
            }
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- Content resources ----

    synchronized boolean isResource(String path) {
        return mResources.containsKey(path);
    }

    /** The rows of a content resource that pass the query filters and the two sync headers. */
    synchronized JsonArray list(String path, Map<String, String> query, Long lastUpdatedAt, boolean onlyActive) {
        return select(mResources.get(path), query, lastUpdatedAt, onlyActive);
    }

    synchronized JsonObject one(String path, int id, boolean onlyActive) throws Failure {
        return copy(find(mResources.get(path), id, onlyActive));
    }

    // ---- Media ----

    /** The media file at the path ("/media/704.wav"), or null. */
    synchronized byte[] media(String path) {
        return mMedia.get(path);
    }

    /** A WAV file of 16-bit mono PCM at 8 kHz: a 440 Hz tone of the given length. */
    static byte[] wav(long durationMs) {
        int sampleRate = 8000;
        int samples = (int) (sampleRate * durationMs / 1000);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk: PCM, 1 channel, sample rate, byte rate, block align, bits per sample
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / sampleRate) * 8000));
        }
        return wav.array();
    }

    // ---- Users ----

    /** The user whose email and token are both given and match, or null. */
    synchronized JsonObject authenticate(String email, String token) {
        if (email == null || token == null || token.isEmpty()) {
            return null;
        }
        JsonObject user = userByEmail(email);
        if (user == null || !token.equals(stringOf(user.get("authentication_token")))) {
            return null;
        }
        mLastActive.put(intOf(user.get("id")), now());
        return user;
    }

    /** Sign-in: the user with a token (made on the first sign-in), or 401. */
    synchronized JsonObject signIn(JsonObject body) throws Failure {
        JsonObject fields = userFields(body);
        String email = stringOf(fields.get("email"));
        String password = stringOf(fields.get("password"));
        JsonObject user = email == null ? null : userByEmail(email);
        if (user == null || password == null || !password.equals(stringOf(user.get("password")))) {
            throw new Failure(401, "Invalid email or password.");
        }
        if (stringOf(user.get("authentication_token")) == null) {
            user.addProperty("authentication_token", newToken());
        }
        mLastActive.put(intOf(user.get("id")), now());
        return publicUser(user);
    }

    /** Registration (UserRegistration body): the new user with its token, or 422. */
    synchronized JsonObject register(JsonObject body) throws Failure {
        JsonObject fields = userFields(body);
        String firstName = stringOf(fields.get("first_name"));
        String email = stringOf(fields.get("email"));
        String password = stringOf(fields.get("password"));
        if (firstName == null || firstName.trim().isEmpty()) {
            throw new Failure(422, "first_name can't be blank");
        }
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            throw new Failure(422, "email is invalid");
        }
        if (password == null || password.length() < PASSWORD_MIN_LENGTH) {
            throw new Failure(422, "password is too short (minimum is " + PASSWORD_MIN_LENGTH + " characters)");
        }
        if (!password.equals(stringOf(fields.get("password_confirmation")))) {
            throw new Failure(422, "password_confirmation doesn't match password");
        }
        if (userByEmail(email) != null) {
            throw new Failure(422, "email has already been taken");
        }
        long now = now();
        JsonObject user = new JsonObject();
        user.addProperty("id", ++mNextId);
        user.addProperty("email", email.trim().toLowerCase(Locale.ROOT));
        user.addProperty("first_name", firstName.trim());
        user.addProperty("password", password);
        user.addProperty("authentication_token", newToken());
        user.addProperty("previewer", false);
        user.addProperty("created_at", now);
        user.addProperty("updated_at", now);
        mUsers.add(user);
        mLastActive.put(intOf(user.get("id")), now);
        return publicUser(user);
    }

    /** Forgot password (UserPasswordReset(email)): records a reset token for the user, or 404. */
    synchronized JsonObject requestPasswordReset(JsonObject body) throws Failure {
        String email = stringOf(userFields(body).get("email"));
        JsonObject user = email == null ? null : userByEmail(email);
        if (user == null) {
            throw new Failure(404, "email not found");
        }
        String token = newToken();
        user.addProperty("reset_password_token", token);
        user.addProperty("reset_password_sent_at", now());
        // No mail leaves this machine: the token a mail would carry is logged instead.
        System.err.println("backend: password reset token for " + stringOf(user.get("email")) + ": " + token);
        JsonObject answer = new JsonObject();
        answer.addProperty("email", stringOf(user.get("email")));
        return answer;
    }

    /** Reset (UserPasswordReset(token, password)): sets the new password, or 422. */
    synchronized JsonObject resetPassword(JsonObject body) throws Failure {
        JsonObject fields = userFields(body);
        String token = stringOf(fields.get("reset_password_token"));
        String password = stringOf(fields.get("password"));
        JsonObject user = null;
        for (JsonObject candidate : mUsers) {
            if (token != null && token.equals(stringOf(candidate.get("reset_password_token")))) {
                user = candidate;
            }
        }
        if (user == null) {
            throw new Failure(422, "reset_password_token is invalid");
        }
        if (password == null || password.length() < PASSWORD_MIN_LENGTH) {
            throw new Failure(422, "password is too short (minimum is " + PASSWORD_MIN_LENGTH + " characters)");
        }
        if (!password.equals(stringOf(fields.get("password_confirmation")))) {
            throw new Failure(422, "password_confirmation doesn't match password");
        }
        user.addProperty("password", password);
        user.remove("reset_password_token");
        user.addProperty("updated_at", now());
        return publicUser(user);
    }

    /** Update of the signed-in user (UserPhone and UserRateLimit bodies): stores the given fields. */
    synchronized JsonObject updateUser(JsonObject user, JsonObject body) throws Failure {
        JsonObject fields = userFields(body);
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            if (!UPDATABLE_USER_FIELDS.contains(field.getKey())) {
                throw new Failure(422, field.getKey() + " can't be changed");
            }
            JsonElement value = field.getValue();
            if (!field.getKey().equals("phone") && !(value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())) {
                throw new Failure(422, field.getKey() + " is not a number");
            }
        }
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            user.add(field.getKey(), field.getValue());
        }
        user.addProperty("updated_at", now());
        return publicUser(user);
    }

    synchronized JsonObject publicUser(JsonObject user) {
        JsonObject copy = copy(user);
        for (String field : PRIVATE_USER_FIELDS) {
            copy.remove(field);
        }
        return copy;
    }

    // ---- User states ----

    /** The user's states of a path that pass the query filters and the two sync headers. */
    synchronized JsonArray states(JsonObject user, String path, Map<String, String> query, Long lastUpdatedAt, boolean onlyActive) {
        return select(ownRows(mStates.get(path), user), query, lastUpdatedAt, onlyActive);
    }

    synchronized JsonObject state(JsonObject user, String path, int id, boolean onlyActive) throws Failure {
        return copy(find(ownRows(mStates.get(path), user), id, onlyActive));
    }

    /**
     * Stores the posted states (an array or one object) for the user: a state whose identifying
     * fields match one of the user's states replaces its fields, any other is added. Answers the
     * stored rows.
     */
    synchronized JsonArray postStates(JsonObject user, String path, JsonElement body) throws Failure {
        List<String> keys = STATES.get(path);
        List<JsonObject> posted = new ArrayList<>();
        if (body != null && body.isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    throw new Failure(422, "each state must be an object");
                }
                posted.add(element.getAsJsonObject());
            }
        } else if (body != null && body.isJsonObject()) {
            posted.add(body.getAsJsonObject());
        } else {
            throw new Failure(422, "the body must be a state or an array of states");
        }
        for (JsonObject state : posted) {
            if (!keys.isEmpty() && !keys.get(0).equals("id") && key(state, keys.subList(0, 1)).get(0) == null) {
                throw new Failure(422, keys.get(0) + " is missing");
            }
        }
        int userId = intOf(user.get("id"));
        long now = now();
        List<JsonObject> rows = mStates.get(path);
        JsonArray stored = new JsonArray();
        for (JsonObject state : posted) {
            List<String> key = key(state, keys);
            JsonObject row = null;
            for (JsonObject candidate : rows) {
                if (intOf(candidate.get("user_id")) == userId && key(candidate, keys).equals(key)) {
                    row = candidate;
                }
            }
            if (row == null) {
                row = new JsonObject();
                row.addProperty("id", ++mNextId);
                row.addProperty("user_id", userId);
                rows.add(row);
            }
            for (Map.Entry<String, JsonElement> field : state.entrySet()) {
                if (!SERVER_FIELDS.contains(field.getKey())) {
                    row.add(field.getKey(), field.getValue());
                }
            }
            if (!row.has("created_at") || row.get("created_at").isJsonNull()) {
                row.addProperty("created_at", now);
            }
            row.addProperty("updated_at", now);
            stored.add(copy(row));
        }
        return stored;
    }

    // ---- Purchase receipts (read only: they change only on the backend) ----

    synchronized JsonArray purchaseReceipts(JsonObject user, Map<String, String> query, Long lastUpdatedAt, boolean onlyActive) {
        JsonArray answer = new JsonArray();
        for (JsonElement row : select(ownRows(mPurchaseReceipts, user), query, lastUpdatedAt, onlyActive)) {
            answer.add(receiptAnswer(row.getAsJsonObject()));
        }
        return answer;
    }

    synchronized JsonObject purchaseReceipt(JsonObject user, int id, boolean onlyActive) throws Failure {
        return receiptAnswer(find(ownRows(mPurchaseReceipts, user), id, onlyActive));
    }

    /** Receipt times are sent in milliseconds, as the app keeps and compares them; an expiry of 0 or null (never) stays. */
    private static JsonObject receiptAnswer(JsonObject row) {
        JsonObject answer = copy(row);
        for (String field : new String[]{"purchased_at", "expires_at"}) {
            long seconds = epochSeconds(row.get(field));
            if (seconds != 0) {
                answer.addProperty(field, seconds * 1000);
            }
        }
        return answer;
    }

    // ---- Discussions ----

    /**
     * The discussions (comments and replies, deleted ones left out) that pass the query filters,
     * only the user's own with "scope=mine", each with its author's display name, its path ("T"
     * for a comment, "T.R" for a reply to comment T), and its vote count from the up/down ratings
     * users posted.
     */
    synchronized JsonArray discussions(JsonObject user, Map<String, String> query) {
        JsonArray answer = new JsonArray();
        List<JsonObject> rows = user == null ? mDiscussions : ownRows(mDiscussions, user);
        for (JsonElement row : select(rows, query, null, true)) {
            answer.add(discussionAnswer(row.getAsJsonObject()));
        }
        return answer;
    }

    synchronized JsonObject discussion(int id) throws Failure {
        return discussionAnswer(find(mDiscussions, id, true));
    }

    /** A new comment, or a reply when parent_id names a comment on the same resource. */
    synchronized JsonObject addDiscussion(JsonObject user, JsonObject body) throws Failure {
        JsonObject fields = unwrap(body, "discussion");
        String message = stringOf(fields.get("message"));
        if (message == null || message.trim().isEmpty()) {
            throw new Failure(422, "message can't be blank");
        }
        String resourceType = stringOf(fields.get("resource_type"));
        int resourceId = intOf(fields.get("resource_id"));
        int parentId = intOf(fields.get("parent_id"));
        if (parentId != 0) {
            JsonObject parent = findParent(parentId);
            // A reply to a reply joins the thread of the top-level comment.
            parentId = intOf(parent.get("parent_id")) != 0 ? intOf(parent.get("parent_id")) : parentId;
            resourceType = stringOf(parent.get("resource_type"));
            resourceId = intOf(parent.get("resource_id"));
        }
        if (resourceType == null || resourceId == 0) {
            throw new Failure(422, "resource_type and resource_id are required");
        }
        long now = now();
        JsonObject row = new JsonObject();
        row.addProperty("id", ++mNextId);
        row.addProperty("user_id", intOf(user.get("id")));
        row.addProperty("resource_type", resourceType.toLowerCase(Locale.ROOT));
        row.addProperty("resource_id", resourceId);
        if (parentId != 0) {
            row.addProperty("parent_id", parentId);
        }
        row.addProperty("message", message.trim());
        row.addProperty("created_at", now);
        row.addProperty("updated_at", now);
        row.addProperty("deleted", false);
        mDiscussions.add(row);
        return discussionAnswer(row);
    }

    /** Edits the message of the user's own comment. */
    synchronized JsonObject editDiscussion(JsonObject user, int id, JsonObject body) throws Failure {
        JsonObject row = ownDiscussion(user, id);
        String message = stringOf(unwrap(body, "discussion").get("message"));
        if (message == null || message.trim().isEmpty()) {
            throw new Failure(422, "message can't be blank");
        }
        row.addProperty("message", message.trim());
        row.addProperty("updated_at", now());
        return discussionAnswer(row);
    }

    /** Deletes the user's own comment (kept as deleted, so it leaves the lists). */
    synchronized JsonObject deleteDiscussion(JsonObject user, int id) throws Failure {
        JsonObject row = ownDiscussion(user, id);
        row.addProperty("deleted", true);
        row.addProperty("updated_at", now());
        return discussionAnswer(row);
    }

    private JsonObject findParent(int parentId) throws Failure {
        try {
            return find(mDiscussions, parentId, true);
        } catch (Failure e) {
            throw new Failure(422, "parent_id names no comment");
        }
    }

    private JsonObject ownDiscussion(JsonObject user, int id) throws Failure {
        JsonObject row = find(mDiscussions, id, true);
        if (intOf(row.get("user_id")) != intOf(user.get("id"))) {
            throw new Failure(403, "not your comment");
        }
        return row;
    }

    private JsonObject discussionAnswer(JsonObject row) {
        JsonObject answer = copy(row);
        int id = intOf(row.get("id"));
        int parentId = intOf(row.get("parent_id"));
        answer.addProperty("path", parentId == 0 ? String.valueOf(id) : parentId + "." + id);
        // Discussion times are sent in milliseconds.
        answer.addProperty("created_at", epochSeconds(row.get("created_at")) * 1000);
        answer.addProperty("updated_at", epochSeconds(row.get("updated_at")) * 1000);
        JsonObject author = userById(intOf(row.get("user_id")));
        answer.addProperty("display_name", author == null ? null : displayName(author));
        answer.addProperty("hlt_user", author != null && isTrue(author.get("hlt_user")));
        int votes = 0;
        for (JsonObject rating : mStates.get(RATING_STATES)) {
            if (intOf(rating.get("rateable_id")) == id
                    && "discussion".equalsIgnoreCase(stringOf(rating.get("rateable_type")))
                    && "updown".equalsIgnoreCase(stringOf(rating.get("kind")))
                    && !isTrue(rating.get("deleted"))) {
                JsonElement value = rating.get("rating");
                // As the app counts a vote: no rating is none, 1 is up, any other value is down.
                if (value != null && !value.isJsonNull()) {
                    votes += intOf(value) == 1 ? 1 : -1;
                }
            }
        }
        int replies = 0;
        for (JsonObject other : mDiscussions) {
            if (intOf(other.get("parent_id")) == id && !isTrue(other.get("deleted"))) {
                replies++;
            }
        }
        answer.addProperty("vote_count", votes);
        answer.addProperty("reply_count", replies);
        // "Most Popular" ranks by this: the vote count.
        answer.addProperty("sort_order", votes);
        return answer;
    }

    private static String displayName(JsonObject user) {
        String firstName = stringOf(user.get("first_name"));
        if (firstName != null && !firstName.isEmpty()) {
            return firstName;
        }
        String email = stringOf(user.get("email"));
        return email == null ? null : email.substring(0, email.indexOf('@'));
    }

    // ---- Computed answers ----

    /**
     * Answer statistics of a flashcard over the flashcard states all users posted: how often it
     * was answered, how often correctly, p (the share answered correctly), and for each of its
     * answers the percentage of answering users whose answer data chose it.
     */
    synchronized JsonObject flashcardMetaData(int flashcardId) throws Failure {
        JsonObject flashcard = find(mResources.get(FLASHCARDS), flashcardId, true);
        List<Integer> answerIds = new ArrayList<>();
        JsonElement nested = flashcard.get(ANSWERS);
        if (nested != null && nested.isJsonArray()) {
            for (JsonElement answer : nested.getAsJsonArray()) {
                answerIds.add(intOf(answer.getAsJsonObject().get("id")));
            }
        }
        for (JsonObject answer : rows(ANSWERS)) {
            if (intOf(answer.get("flashcard_id")) == flashcardId && !answerIds.contains(intOf(answer.get("id")))) {
                answerIds.add(intOf(answer.get("id")));
            }
        }
        int answered = 0;
        int correct = 0;
        Map<Integer, Integer> chosen = new HashMap<>();
        for (JsonObject state : mStates.get(FLASHCARD_STATES)) {
            JsonElement stateCorrect = state.get("correct");
            if (intOf(state.get("flashcard_id")) != flashcardId || isTrue(state.get("deleted"))
                    || stateCorrect == null || stateCorrect.isJsonNull()) {
                continue;
            }
            answered++;
            if (isTrue(stateCorrect)) {
                correct++;
            }
            Set<Integer> ids = new HashSet<>();
            collectIds(parseAnswerData(state.get(STATE_ANSWER_DATA)), ids);
            for (Integer id : ids) {
                if (answerIds.contains(id)) {
                    chosen.merge(id, 1, Integer::sum);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", flashcardId);
        answer.addProperty("flashcard_id", flashcardId);
        answer.addProperty("num_answered", answered);
        answer.addProperty("num_answered_correctly", correct);
        answer.addProperty("p", answered == 0 ? 0f : (float) correct / answered);
        JsonArray stats = new JsonArray();
        for (Integer id : answerIds) {
            JsonObject stat = new JsonObject();
            stat.addProperty("answer_id", id);
            stat.addProperty("percentage", answered == 0 ? 0 : Math.round(chosen.getOrDefault(id, 0) * 100f / answered));
            stats.add(stat);
        }
        answer.add("answer_stats", stats);
        return answer;
    }

    /** Records one view of an asset and answers its view count. */
    synchronized JsonObject viewAsset(Map<String, String> query) throws Failure {
        int assetId = intOf(query.containsKey("asset_id") ? new JsonPrimitive(query.get("asset_id")) : null);
        String assetType = query.getOrDefault("asset_type", "").toLowerCase(Locale.ROOT);
        if (assetId == 0) {
            throw new Failure(422, "asset_id is required");
        }
        int views = mAssetViews.merge(assetType + ":" + assetId, 1, Integer::sum);
        JsonObject answer = new JsonObject();
        answer.addProperty("asset_id", assetId);
        answer.addProperty("asset_type", assetType);
        answer.addProperty("view_count", views);
        return answer;
    }

    /**
     * Counts over the stored users and flashcard states: members, members active in the last
     * hour, questions answered, and questions answered in the last 24 hours.
     */
    synchronized JsonObject socialProof() {
        long now = now();
        int members = 0;
        int activeHour = 0;
        for (JsonObject user : mUsers) {
            if (isTrue(user.get("deleted"))) {
                continue;
            }
            members++;
            long lastActive = mLastActive.getOrDefault(intOf(user.get("id")), 0L);
            for (List<JsonObject> rows : mStates.values()) {
                for (JsonObject state : ownRows(rows, user)) {
                    lastActive = Math.max(lastActive, epochSeconds(state.get("updated_at")));
                }
            }
            if (now - lastActive <= 3600) {
                activeHour++;
            }
        }
        long answered = 0;
        long answeredDay = 0;
        for (JsonObject state : mStates.get(FLASHCARD_STATES)) {
            JsonElement correct = state.get("correct");
            if (correct == null || correct.isJsonNull() || isTrue(state.get("deleted"))) {
                continue;
            }
            answered++;
            if (now - epochSeconds(state.get("updated_at")) <= 86400) {
                answeredDay++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total_active_users", members);
        answer.addProperty("total_active_users_1h", activeHour);
        answer.addProperty("total_questions_answered", answered);
        answer.addProperty("total_questions_answered_24h", answeredDay);
        return answer;
    }

    /**
     * The user's possibility of passing, from the user's answered flashcard states: it is
     * calculated once the user has answered "adjustment_size" distinct flashcards, and adjusted
     * again after each further "adjustment_size" of them; until then it is 0 with calculated_at 0.
     * The value is the share of those flashcards last answered correctly (1-99), with the
     * settings' segments for the app to place it.
     */
    synchronized JsonArray possibilityOfPassing(JsonObject user, Long lastUpdatedAt) {
        JsonObject settings = mSettings.has("possibility_of_passing")
                ? mSettings.getAsJsonObject("possibility_of_passing") : new JsonObject();
        int adjustment = Math.max(1, settings.has("adjustment_size") ? settings.get("adjustment_size").getAsInt() : 10);
        int userId = intOf(user.get("id"));
        int answered = 0;
        long latest = 0;
        Map<Integer, JsonObject> lastByFlashcard = new HashMap<>();
        for (JsonObject state : ownRows(mStates.get(FLASHCARD_STATES), user)) {
            JsonElement correct = state.get("correct");
            if (correct == null || correct.isJsonNull() || isTrue(state.get("deleted"))) {
                continue;
            }
            answered++;
            long updatedAt = epochSeconds(state.get("updated_at"));
            latest = Math.max(latest, updatedAt);
            int flashcardId = intOf(state.get("flashcard_id"));
            JsonObject last = lastByFlashcard.get(flashcardId);
            if (last == null || epochSeconds(last.get("updated_at")) <= updatedAt) {
                lastByFlashcard.put(flashcardId, state);
            }
        }
        int considered = lastByFlashcard.size();
        JsonObject calculation = mPossibilityOfPassing.get(userId);
        int calculatedOn = calculation == null ? 0 : calculation.get("considered").getAsInt();
        if (considered >= calculatedOn + adjustment) {
            int correct = 0;
            for (JsonObject state : lastByFlashcard.values()) {
                if (isTrue(state.get("correct"))) {
                    correct++;
                }
            }
            calculation = new JsonObject();
            calculation.addProperty("considered", considered);
            calculation.addProperty("value", Math.max(1, Math.min(99, Math.round(correct * 100f / considered))));
            calculation.addProperty("calculated_at", now());
            mPossibilityOfPassing.put(userId, calculation);
            calculatedOn = considered;
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", userId);
        row.addProperty("user_id", userId);
        row.addProperty("possibility_of_passing", calculation == null ? 0 : calculation.get("value").getAsInt());
        row.addProperty("calculated_at", calculation == null ? 0 : calculation.get("calculated_at").getAsLong());
        row.addProperty("questions_answered", answered);
        row.addProperty("questions_considered", considered);
        row.addProperty("next_adjustment", calculatedOn + adjustment - considered);
        row.add("segments", settings.has("segments") ? settings.get("segments").deepCopy() : new JsonArray());
        row.addProperty("updated_at", Math.max(latest, calculation == null ? 0 : calculation.get("calculated_at").getAsLong()));
        JsonArray answer = new JsonArray();
        if (lastUpdatedAt == null || epochSeconds(row.get("updated_at")) > lastUpdatedAt) {
            answer.add(row);
        }
        return answer;
    }

    // ---- Helpers ----

    private List<JsonObject> rows(String path) {
        List<JsonObject> rows = mResources.get(path);
        return rows == null ? Collections.emptyList() : rows;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : mUsers) {
            if (email.trim().equalsIgnoreCase(stringOf(user.get("email"))) && !isTrue(user.get("deleted"))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject userById(int id) {
        for (JsonObject user : mUsers) {
            if (intOf(user.get("id")) == id) {
                return user;
            }
        }
        return null;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    /** The fields of a request body nested under "user". */
    private static JsonObject userFields(JsonObject body) throws Failure {
        JsonElement user = body == null ? null : body.get("user");
        if (user == null || !user.isJsonObject()) {
            throw new Failure(422, "the body must hold a user object");
        }
        return user.getAsJsonObject();
    }

    /** The body itself, or the object under the given name when the body nests it so. */
    private static JsonObject unwrap(JsonObject body, String name) throws Failure {
        if (body == null) {
            throw new Failure(422, "a JSON object body is required");
        }
        JsonElement nested = body.get(name);
        return nested != null && nested.isJsonObject() ? nested.getAsJsonObject() : body;
    }

    private static List<JsonObject> ownRows(List<JsonObject> rows, JsonObject user) {
        List<JsonObject> own = new ArrayList<>();
        int userId = intOf(user.get("id"));
        for (JsonObject row : rows) {
            if (intOf(row.get("user_id")) == userId) {
                own.add(row);
            }
        }
        return own;
    }

    private static JsonArray select(List<JsonObject> rows, Map<String, String> query, Long lastUpdatedAt, boolean onlyActive) {
        JsonArray answer = new JsonArray();
        if (rows == null) {
            return answer;
        }
        for (JsonObject row : rows) {
            if (onlyActive && isTrue(row.get("deleted"))) {
                continue;
            }
            if (lastUpdatedAt != null && epochSeconds(row.get("updated_at")) <= lastUpdatedAt) {
                continue;
            }
            boolean matches = true;
            for (Map.Entry<String, String> parameter : query.entrySet()) {
                matches &= fieldEquals(row.get(parameter.getKey()), parameter.getValue());
            }
            if (matches) {
                answer.add(copy(row));
            }
        }
        return answer;
    }

    private static JsonObject find(List<JsonObject> rows, int id, boolean onlyActive) throws Failure {
        if (rows != null) {
            for (JsonObject row : rows) {
                if (intOf(row.get("id")) == id && !(onlyActive && isTrue(row.get("deleted")))) {
                    return row;
                }
            }
        }
        throw new Failure(404, "no row with id " + id);
    }

    /**
     * A field equals a query value when both are the same number, boolean or string (ignoring
     * case); an empty value matches a missing, null or empty field.
     */
    static boolean fieldEquals(JsonElement field, String value) {
        if (field == null || field.isJsonNull()) {
            return value.isEmpty();
        }
        if (!field.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive primitive = field.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            try {
                return new BigDecimal(value).compareTo(primitive.getAsBigDecimal()) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean() ? value.equalsIgnoreCase("true") || value.equals("1")
                    : value.equalsIgnoreCase("false") || value.equals("0");
        }
        return primitive.getAsString().equalsIgnoreCase(value);
    }

    /** The values of the identifying fields, with a missing, null, 0 or "" value taken as null. */
    private static List<String> key(JsonObject row, List<String> fields) {
        List<String> key = new ArrayList<>();
        for (String field : fields) {
            JsonElement value = row.get(field);
            String text = value == null || value.isJsonNull() ? null
                    : value.isJsonPrimitive() ? value.getAsString() : value.toString();
            if (text != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                text = value.getAsBigDecimal().stripTrailingZeros().toPlainString();
            }
            key.add(text == null || text.isEmpty() || text.equals("0") ? null : text.toLowerCase(Locale.ROOT));
        }
        return key;
    }

    /** Answer data may be JSON itself or a string holding JSON; anything else holds no ids. */
    private static JsonElement parseAnswerData(JsonElement data) {
        if (data != null && data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()) {
            try {
                return JsonParser.parseString(data.getAsString());
            } catch (RuntimeException e) {
                return JsonNull.INSTANCE;
            }
        }
        return data == null ? JsonNull.INSTANCE : data;
    }

    /** Every whole number found in an array of the answer data: the chosen answer ids. */
    private static void collectIds(JsonElement data, Set<Integer> ids) {
        if (data.isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray()) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                    ids.add(element.getAsInt());
                } else {
                    collectIds(element, ids);
                }
            }
        } else if (data.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : data.getAsJsonObject().entrySet()) {
                collectIds(field.getValue(), ids);
            }
        }
    }

    /** The element with each path of the server's media ("/media/704.wav") made a URL of the origin. */
    private static JsonElement resolveMediaUrls(JsonElement element, String origin) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, resolveMediaUrls(array.get(i), origin));
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                field.setValue(resolveMediaUrls(field.getValue(), origin));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith(MEDIA_PATH)) {
            return new JsonPrimitive(origin + element.getAsString());
        }
        return element;
    }

    /** The element with each relative time string ("now-2h") replaced by its epoch second. */
    private static JsonElement resolveTimes(JsonElement element, long start) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, resolveTimes(array.get(i), start));
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                field.setValue(resolveTimes(field.getValue(), start));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            Matcher matcher = RELATIVE_TIME.matcher(element.getAsString());
            if (matcher.matches()) {
                long offset = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
                long unit = switch (matcher.group(2) == null ? "s" : matcher.group(2)) {
                    case "m" -> 60;
                    case "h" -> 3600;
                    case "d" -> 86400;
                    default -> 1;
                };
                return new JsonPrimitive(start + offset * unit);
            }
            Matcher date = RELATIVE_DATE.matcher(element.getAsString());
            if (date.matches()) {
                return new JsonPrimitive(LocalDate.ofInstant(Instant.ofEpochSecond(start), ZoneId.systemDefault())
                        .plusDays(Long.parseLong(date.group(1))).toString());
            }
        }
        return element;
    }

    /** An epoch second from a number (seconds, or milliseconds when that large) or an ISO date. */
    static long epochSeconds(JsonElement value) {
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return 0;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            return toSeconds(primitive.getAsLong());
        }
        String text = primitive.getAsString();
        try {
            return toSeconds(Long.parseLong(text));
        } catch (NumberFormatException e) {
            try {
                return OffsetDateTime.parse(text).toEpochSecond();
            } catch (RuntimeException e2) {
                return 0;
            }
        }
    }

    static long toSeconds(long epoch) {
        return epoch > 100_000_000_000L ? epoch / 1000 : epoch;
    }

    static int intOf(JsonElement value) {
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return 0;
        }
        try {
            return value.getAsBigDecimal().intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String stringOf(JsonElement value) {
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    static boolean isTrue(JsonElement value) {
        return value != null && value.isJsonPrimitive()
                && (value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : "1".equals(value.getAsString()));
    }

    private static JsonObject copy(JsonObject row) {
        return row.deepCopy();
    }
}
