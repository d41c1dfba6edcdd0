package com.qualadex.android;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The backend stand-in's seed account on this device: signed in through the backend's sign-in
 * call and stored as the active user, then synced by the app's own sync, or given only some
 * models' rows. The stand-in runs in-process, once for the test run, and the app's base URL
 * points at it.
 */
public final class SeedStore {

    public static final String EMAIL = "student@example.com";
    public static final String PASSWORD = "studying123";

    private static BackendServer sServer;

    private SeedStore() {
    }

    /**
     * Signs in and runs the app's sync of the user, as signing in does: everything the home
     * screen shows.
     */
    public static UserAsset syncHome() throws Exception {
        UserAsset user = signIn();
        if (!SyncUtils.syncUser(context(), user)) {
            throw new AssertionError("sync failed");
        }
        return user;
    }

    public static synchronized BackendServer server() throws Exception {
        if (sServer == null) {
            sServer = BackendServer.startInProcess();
        }
        // Again each time: a test with a stand-in of its own clears the property when it ends
        System.setProperty(ApiConfig.BASE_URL_PROPERTY, sServer.getBaseUrl());
        return sServer;
    }

    /**
     * Signs the seed account in and makes it the active user.
     */
    public static UserAsset signIn() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().getBaseUrl() + "/user/sign_in").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"user\":{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}}").getBytes(StandardCharsets.UTF_8));
        }
        UserAsset user = AssetFactory.createAssetFromResponse(UserAsset.class, read(connection));
        context().getContentResolver().applyBatch(DatabaseContract.AUTHORITY, user.createInsertDatabaseOperations());
        UserHelper.setActiveUser(context(), user.getId());
        return user;
    }

    /**
     * Downloads the rows of each model (the user's own for states and receipts) and stores them
     * through the models' own insert operations, as sync does.
     */
    public static void download(Class<?>... classes) throws Exception {
        UserAsset user = AssetHelper.loadUser(context(), UserHelper.getActiveUser(context()));
        for (Class<?> cls : classes) {
            HttpURLConnection connection = (HttpURLConnection) new URL(server().getBaseUrl() + "/" + cls.getAnnotation(Api.class).path()).openConnection();
            connection.setRequestProperty(BackendServer.HEADER_USER_EMAIL, user.getEmail());
            connection.setRequestProperty(BackendServer.HEADER_USER_TOKEN, user.getAuthenticationToken());
            for (Object asset : AssetFactory.createAssetsFromResponse(cls, read(connection)).assets) {
                context().getContentResolver().applyBatch(DatabaseContract.AUTHORITY, asset instanceof BaseState
                        ? ((BaseState) asset).createInsertDatabaseOperations() : ((BaseAsset) asset).createInsertDatabaseOperations());
            }
        }
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static Context context() {
        return ApplicationProvider.getApplicationContext();
    }
}
