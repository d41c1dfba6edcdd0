package com.qualadex.android.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;

/**
 * Moves the user's data between the backend and the local store, through the models' @Api paths
 * and their own database operations.
 */
public final class SyncUtils {

    private SyncUtils() {
    }

    private static String getUrl(@NonNull Class<?> cls) {
        Api api = cls.getAnnotation(Api.class);
        return Uri.parse(ApiConfig.getBaseUrl()).buildUpon().appendEncodedPath(api.path()).build().toString();
    }

    /**
     * Posts the flashcard states changed on this device (removals included) as a JSON array to
     * the flashcard_states path. On success the uploaded states count as synced, and removed ones
     * are dropped from the store.
     */
    @WorkerThread
    @NonNull
    public static Response uploadFlashcardStates(@NonNull Context context, @NonNull UserAsset user) {
        ArrayList<FlashcardState> states = new ArrayList<>();
        ArrayList<Long> localIds = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI, null, "dirty=1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FlashcardState state = new FlashcardState(cursor);
                states.add(state);
                localIds.add(state.getLocalId());
            }
            cursor.close();
        }
        Response response = new Response();
        if (states.isEmpty()) {
            response.successful = true;
            return response;
        }

        response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.POST)
                .setUserAsset(user)
                .setUrl(getUrl(FlashcardState.class))
                .setRequestBody(AssetFactory.getGson().toJson(states))
                .buildAndRunSynchronously();
        Debug.v("uploaded %d states: %s", states.size(), response);

        if (response.successful) {
            Uri uri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.FlashcardStates.CONTENT_URI);
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (int i = 0; i < states.size(); i++) {
                String[] args = {String.valueOf(localIds.get(i))};
                // Only a row unchanged since it was read is marked synced.
                operations.add(states.get(i).isDeleted()
                        ? ContentProviderOperation.newDelete(uri).withSelection("_id=? AND deleted=1", args).build()
                        : ContentProviderOperation.newUpdate(uri).withSelection("_id=?", args).withValue("dirty", false).build());
            }
            applyBatch(context, operations);
        }
        return response;
    }

    /**
     * Gets the user's states of one model (or any model's list) from its @Api path and stores each
     * through the model's own insert operations (an asset the backend marks deleted is deleted).
     */
    @WorkerThread
    @NonNull
    public static Response downloadStates(@NonNull Context context, @NonNull UserAsset user, @NonNull Class<?> cls) {
        Response response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.GET)
                .setUserAsset(user)
                .setUrl(getUrl(cls))
                .buildAndRunSynchronously();
        Debug.v("%s: %s", cls.getSimpleName(), response);

        if (response.successful) {
            ResponseData<?> responseData = AssetFactory.createAssetsFromResponse(cls, response.content);
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (Object asset : responseData.assets) {
                if (asset instanceof BaseState) {
                    operations.addAll(((BaseState) asset).createInsertDatabaseOperations());
                } else if (asset instanceof BaseAsset) {
                    BaseAsset baseAsset = (BaseAsset) asset;
                    operations.addAll(baseAsset.isDeleted() ? baseAsset.createDeleteDatabaseOperations() : baseAsset.createInsertDatabaseOperations());
                }
            }
            response.successful = applyBatch(context, operations);
        }
        return response;
    }

    /**
     * The user sync SyncUserService runs: uploads the states changed on this device, then
     * downloads the user's states. True when every step succeeded.
     */
    @WorkerThread
    public static boolean syncUser(@NonNull Context context, @NonNull UserAsset user) {
        boolean successful = uploadFlashcardStates(context, user).successful;
        successful &= downloadStates(context, user, FlashcardState.class).successful;
        return successful;
    }

    private static boolean applyBatch(@NonNull Context context, @NonNull ArrayList<ContentProviderOperation> operations) {
        try {
            context.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, operations);
            return true;
        } catch (Exception e) {
            Debug.e(e);
            return false;
        }
    }
}
