package com.qualadex.android;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.*;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fills the store from the backend stand-in's seed the way sync does: signs the seed account in,
 * then gets each model's @Api path and stores the rows through the models' own insert operations.
 * The stand-in runs in-process, once for the test run, and the app's base URL points at it.
 */
public final class SeedStore {

    public static final String EMAIL = "student@example.com";
    public static final String PASSWORD = "studying123";

    private static BackendServer sServer;
    private static UserAsset sUser;

    private SeedStore() {
    }

    /**
     * Signs in and downloads what the home screen and its widgets show.
     */
    public static UserAsset syncHome() throws Exception {
        UserAsset user = signIn();
        download(com.qualadex.android.model.App.class, ProductVarAsset.class, NavigationGroupAsset.class, NavigationItemAsset.class, AppDashboardAsset.class,
                DashboardWidgetAsset.class, PurchaseOrderTypeAsset.class, PurchaseOrderAsset.class, PurchaseOrderAssociationAsset.class,
                PurchaseReceiptAsset.class, AttachmentAsset.class, CatalogSectionAsset.class, CatalogPageAsset.class,
                CatalogPageCatalogSectionAsset.class, CategoryAsset.class, FlashcardAsset.class, AnswerAsset.class,
                ProductAssociationAsset.class, GroupingAsset.class, GroupingItemAsset.class);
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
        String json = request("POST", "user/sign_in", "{\"user\":{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}}", null);
        sUser = AssetFactory.createAssetFromResponse(UserAsset.class, json);
        store(sUser);
        UserHelper.setActiveUser(context(), sUser.getId());
        return sUser;
    }

    /**
     * Downloads and stores the rows of each model (the user's own for states and receipts).
     */
    public static void download(Class<?>... classes) throws Exception {
        for (Class<?> cls : classes) {
            String json = request("GET", cls.getAnnotation(Api.class).path(), null, sUser);
            for (Object asset : AssetFactory.createAssetsFromResponse(cls, json).assets) {
                store(asset);
            }
        }
    }

    public static void store(Object asset) throws Exception {
        context().getContentResolver().applyBatch(DatabaseContract.AUTHORITY, asset instanceof BaseState
                ? ((BaseState) asset).createInsertDatabaseOperations() : ((BaseAsset) asset).createInsertDatabaseOperations());
    }

    private static String request(String method, String path, String body, UserAsset user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().getBaseUrl() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            connection.setRequestProperty(BackendServer.HEADER_USER_EMAIL, EMAIL);
            connection.setRequestProperty(BackendServer.HEADER_USER_TOKEN, user.getAuthenticationToken());
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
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
