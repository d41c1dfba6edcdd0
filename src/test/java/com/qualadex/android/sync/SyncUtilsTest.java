/*
 * Runs full syncs against an in-process BackendServer. Each test starts a fresh server and puts
 * its base URL in a system property; teardown stops the server, clears the property and destroys
 * the NetworkClient instance. Tests sign in through the /user/sign_in endpoint, store the returned
 * user, call SyncUtils.syncUser and inspect the local tables. They check that content matches the
 * seed files and that a second sync uploads a removed bookmark without rewriting unchanged
 * flashcards. Other tests cover a rejected token, the pass estimate and asset view counts. count,
 * maxLocalId and single query a table by name with one aggregate column.
 */
package com.qualadex.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.user.UserSignIn;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.viewmodel.AssetViewViewModel;
import com.qualadex.android.viewmodel.PossibilityOfPassingViewModel;
import com.qualadex.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The whole sync against the backend stand-in, signed in as the seed's account.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncUtilsTest {

    /** Seed files that are no content table: the users, the user's own rows, and discussions (never stored). */
    private static final List<String> NOT_CONTENT = Arrays.asList("_server", "user", "discussions", "purchase_receipts",
            "bookmarks", "flashcard_states", "rating_states");

    private Context mContext;
    /**
     * A new server per test, so the backend starts each test from its seed data.
     */
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = ApplicationProvider.getApplicationContext();
        mServer = BackendServer.startInProcess();
        // The server has to be running before its base URL can be read and published for the
        // requests that follow.
        System.setProperty(ApiConfig.BASE_URL_PROPERTY, mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Cleared after each test so the URL of a stopped server does not carry into later tests.
        System.clearProperty(ApiConfig.BASE_URL_PROPERTY);
        // Destroys the instance getInstance hands out, so later tests do not reuse this test's
        // client.
        NetworkClient.getInstance(mContext).destroy();
    }

    @Test
    public void fillsTheStoreThenBringsOnlyChangesAndUploadsAChangedBookmark() throws Exception {
        // No token override, so the token the server returned is kept.
        UserAsset user = signIn(null);

        assertTrue(SyncUtils.syncUser(mContext, user));
        // Each seed file is named after its table; for example flashcards.json gives the table
        // flashcards. Every content table must hold as many rows as its file's JSON array has
        // elements.
        for (File file : new File("stubs/backend/data").listFiles()) {
            String table = file.getName().replace(".json", "");
            if (!NOT_CONTENT.contains(table)) {
                assertEquals(table, JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray().size(), count(table, null));
            }
        }
        // Of the user-owned tables, only this user's receipt and the seeded bookmark are checked,
        // both stored as synced.
        assertEquals(1, count("purchase_receipts", "purchase_receipts.user_id=" + user.getId()));
        assertEquals(1, count("bookmarks", "bookmarks.bookmarkable_id=600 AND bookmarks.dirty=0"));
        // The checklist item the seed marks deleted is left out.
        assertEquals(0, count("checklist_items", "checklist_items.id=1312"));
        // New rows take an _id above the current maximum, so recording it here lets the second
        // sync prove no flashcard row was reinserted.
        long lastFlashcardRow = maxLocalId("flashcards");

        // The user removes the bookmark on this device.
        AssetHelper.updateBookmarkState(mContext, topic(600), category(301), null, null, true);
        assertEquals(1, count("bookmarks", "bookmarks.bookmarkable_id=600 AND bookmarks.dirty=1 AND bookmarks.deleted=1"));

        assertTrue(SyncUtils.syncUser(mContext, user));
        // Uploaded: nothing left to upload, and the backend's copy (deleted) stays out of sight.
        assertEquals(0, count("bookmarks", "bookmarks.bookmarkable_id=600 AND (bookmarks.deleted=0 OR bookmarks.dirty=1)"));
        // Unchanged content is not downloaded (and so not rewritten) again.
        assertEquals(lastFlashcardRow, maxLocalId("flashcards"));
        // Reads the backend's copy of bookmark 600 directly, with the user's token, to see what
        // the upload left there.
        Response bookmarks = new NetworkClient.Builder(mContext).setUserAsset(user)
                .setUrl(mServer.getBaseUrl() + "/bookmarks?bookmarkable_id=600").buildAndRunSynchronously();
        JsonElement bookmark = JsonParser.parseString(bookmarks.content).getAsJsonArray().get(0);
        assertTrue(bookmark.getAsJsonObject().get("deleted").getAsBoolean());
    }

    @Test
    public void aRejectedTokenStopsTheSyncAndKeepsTheChangeToUpload() throws Exception {
        // The stored user carries a token the server rejects, so every authenticated request of
        // the sync fails.
        UserAsset user = signIn("expired-token");
        // This change is made before the sync, so it must still be pending afterwards.
        AssetHelper.updateBookmarkState(mContext, topic(600), category(301), null, null, false);

        assertFalse(SyncUtils.syncUser(mContext, user));
        assertEquals(1, count("bookmarks", "bookmarks.bookmarkable_id=600 AND bookmarks.dirty=1"));
        // No flashcards arrive, showing the sync stopped before downloading content.
        assertEquals(0, count("flashcards", null));
    }

    @Test
    public void possibilityOfPassingIsEstimatedOnceEnoughUploadedAnswersComeIn() throws Exception {
        // No one signed in: nothing to show yet
        assertNull(new PossibilityOfPassingViewModel().loadDataForTest(mContext).possibilityOfPassingState);

        UserAsset user = signIn(null);
        // The view model reads the active user, so it is set before loading.
        UserHelper.setActiveUser(mContext, user.getId());
        assertTrue(SyncUtils.syncUser(mContext, user));
        PossibilityOfPassingViewModel viewModel = new PossibilityOfPassingViewModel();

        // No answers yet of the five an estimate takes: calculating, five to go
        PossibilityOfPassingViewModel.Data data = viewModel.loadDataForTest(mContext);
        // Type 1 is the state shown while answers are still being gathered; the title holds the
        // number still needed.
        assertEquals(1, data.type);
        assertEquals("5", data.title.toString());

        // Five answered here, one of them wrong: uploaded first, then estimated at four of five
        int[][] answers = {{501, 301, 1}, {502, 301, 0}, {503, 301, 1}, {504, 302, 1}, {505, 302, 1}};
        // Each row is a flashcard id, a second id passed to loadFlashcard, and 1 for a right
        // answer. Four rows have 1, so 4 of 5 gives 80 percent.
        for (int[] answer : answers) {
            AssetHelper.updateFlashcardState(mContext, AssetHelper.loadFlashcard(mContext, answer[0], answer[1], true, false, false, false),
                    3, answer[2] == 1, 10, null, null);
        }
        data = viewModel.loadDataForTest(mContext);
        // Type 2 is the state that carries an estimate.
        assertEquals(2, data.type);
        assertEquals(80, data.percentage);
        assertTrue(data.title.toString().startsWith("Looking ready"));
    }

    @Test
    public void eachAssetViewIsRecordedAndCountedByTheBackend() throws Exception {
        // The view is recorded on the backend, so a signed-in user is stored first.
        signIn(null);
        AssetViewViewModel viewModel = new AssetViewViewModel();
        viewModel.setAssetIdAndType(700, "Attachment");
        // Each load records one view and returns the running count, so two loads read 1 and then
        // 2.
        assertEquals(1, viewModel.loadDataForTest(mContext).getViewCount());
        assertEquals(2, viewModel.loadDataForTest(mContext).getViewCount());
    }

    // ---- Helpers ----

    /** Signs the seed account in and stores it as the active user, with another token if given. */
    private UserAsset signIn(String token) throws Exception {
        // Posts the seed account's sign-in details as the request body and waits for the response.
        Response response = new NetworkClient.Builder(mContext).setMethod(NetworkClient.Method.POST)
                .setUrl(mServer.getBaseUrl() + "/user/sign_in")
                .setRequestBody(new UserSignIn("student@example.com", "studying123", null, null).toString())
                .buildAndRunSynchronously();
        JsonObject json = JsonParser.parseString(response.content).getAsJsonObject();
        // A given token replaces the one in the response before the user is built, so the stored
        // user sends it.
        if (token != null) {
            json.addProperty("authentication_token", token);
        }
        UserAsset user = AssetFactory.createAssetFromResponse(UserAsset.class, json.toString());
        // The user's insert operations are applied as one batch, which stores the user locally.
        mContext.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, user.createInsertDatabaseOperations());
        return user;
    }

    /**
     * Only the id is set; this bare topic is all the bookmark calls here are given.
     */
    private static TopicAsset topic(int id) {
        TopicAsset topicAsset = new TopicAsset();
        topicAsset.setId(id);
        return topicAsset;
    }

    private static CategoryAsset category(int id) {
        CategoryAsset categoryAsset = new CategoryAsset();
        categoryAsset.setId(id);
        return categoryAsset;
    }

    /**
     * Counts each local _id once rather than every result row, in case a table's query joins in
     * rows.
     */
    private long count(String table, String selection) {
        return single(table, "count(DISTINCT " + table + "._id)", selection);
    }

    /**
     * On an empty table max gives NULL, which getLong reads as 0.
     */
    private long maxLocalId(String table) {
        return single(table, "max(" + table + "._id)", null);
    }

    private long single(String table, String column, String selection) {
        // The table name is appended to the provider's base URI. try-with-resources closes the
        // cursor even if reading fails.
        try (Cursor cursor = mContext.getContentResolver().query(Uri.withAppendedPath(DatabaseContract.BASE_CONTENT_URI, table),
                new String[]{column}, selection, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }
}
