package com.qualadex.android.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AppDashboardAsset;
import com.qualadex.android.model.AssetAssociationAsset;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.AttachmentState;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogPageCatalogSectionAsset;
import com.qualadex.android.model.CatalogPageMarqueeAsset;
import com.qualadex.android.model.CatalogPageReviewAsset;
import com.qualadex.android.model.CatalogSectionAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatusAsset;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistState;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatusAsset;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.GroupingItemAsset;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.LearningModuleItemAsset;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PossibilityOfPassingState;
import com.qualadex.android.model.ProductAssociationAsset;
import com.qualadex.android.model.ProductVarAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseOrderAssociationAsset;
import com.qualadex.android.model.PurchaseOrderTypeAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.RatingState;
import com.qualadex.android.model.ResponseData;
import com.qualadex.android.model.TagAsset;
import com.qualadex.android.model.TodoListItemAsset;
import com.qualadex.android.model.TodoListItemState;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.model.UserState;
import com.qualadex.android.network.ApiConfig;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Moves the user's data between the backend and the local store, through the models' @Api paths
 * and their own database operations.
 */
public final class SyncUtils {

    /**
     * Per user and @Api path: the time (epoch seconds) of the last download of that path, sent as
     * the last-updated header so that the next download brings only what changed since.
     */
    private static final String PREFS_LAST_UPDATED_AT = "prefs_last_updated_at_%1$d_%2$s";

    /**
     * The content every user gets: each model with an @Api path that the store holds.
     */
    private static final Class<?>[] CONTENT = {App.class, ProductVarAsset.class, NavigationGroupAsset.class,
            NavigationItemAsset.class, AppDashboardAsset.class, DashboardWidgetAsset.class, TodoListItemAsset.class,
            CategoryTypeAsset.class, CategoryStatusAsset.class, CategoryAsset.class, ContentSourceAsset.class,
            DeckAsset.class, CardAsset.class, FlashcardStatusAsset.class, FlashcardAsset.class, AnswerAsset.class,
            HotspotAsset.class, AssetAssociationAsset.class, TopicAsset.class, AttachmentAsset.class, TagAsset.class,
            GroupingAsset.class, GroupingItemAsset.class, LearningModuleAsset.class, LearningModuleItemAsset.class,
            ProductAssociationAsset.class, PurchaseOrderTypeAsset.class, PurchaseOrderAsset.class,
            PurchaseOrderAssociationAsset.class, CatalogSectionAsset.class, CatalogPageAsset.class,
            CatalogPageCatalogSectionAsset.class, CatalogPageMarqueeAsset.class, CatalogPageReviewAsset.class,
            ChecklistAsset.class, UserProfileConfigurationAsset.class};

    /**
     * The user's own rows that only the backend changes.
     */
    private static final Class<?>[] USER_ASSETS = {UserAsset.class, PurchaseReceiptAsset.class, UserQuizAsset.class};

    /**
     * A state table: its model, its table and how a row is read.
     */
    private static final class StateTable {
        final Class<? extends BaseState> cls;
        final Uri uri;
        final StateReader reader;

        StateTable(Class<? extends BaseState> cls, Uri uri, StateReader reader) {
            this.cls = cls;
            this.uri = uri;
            this.reader = reader;
        }
    }

    private interface StateReader {
        BaseState read(Cursor cursor);
    }

    /**
     * The states the user changes on this device; each is uploaded when dirty and downloaded.
     */
    private static final StateTable[] STATES = {
            new StateTable(FlashcardState.class, DatabaseContract.FlashcardStates.CONTENT_URI, FlashcardState::new),
            new StateTable(BookmarkState.class, DatabaseContract.Bookmarks.CONTENT_URI, BookmarkState::new),
            new StateTable(ChecklistState.class, DatabaseContract.ChecklistStates.CONTENT_URI, ChecklistState::new),
            new StateTable(AttachmentState.class, DatabaseContract.AttachmentStates.CONTENT_URI, AttachmentState::new),
            new StateTable(CategoryState.class, DatabaseContract.CategoryStates.CONTENT_URI, CategoryState::new),
            new StateTable(RatingState.class, DatabaseContract.RatingStates.CONTENT_URI, RatingState::new),
            new StateTable(QuestionsAnsweredCountState.class, DatabaseContract.QuestionsAnsweredCounts.CONTENT_URI, QuestionsAnsweredCountState::new),
            new StateTable(TodoListItemState.class, DatabaseContract.TodoListItemStates.CONTENT_URI, TodoListItemState::new),
            new StateTable(UserProfileStateEntry.class, DatabaseContract.UserProfileStates.CONTENT_URI, UserProfileStateEntry::new),
            new StateTable(UserState.class, DatabaseContract.UserStates.CONTENT_URI, UserState::new),
    };

    private SyncUtils() {
    }

    private static String getUrl(@NonNull Class<?> cls) {
        Api api = cls.getAnnotation(Api.class);
        return Uri.parse(ApiConfig.getBaseUrl()).buildUpon().appendEncodedPath(api.path()).build().toString();
    }

    /**
     * The user's whole sync, run by SyncUserService and after signing in: the states changed on
     * this device are uploaded first (so no download overwrites them), then the content, the
     * user's own rows and states and the possibility of passing are downloaded, each path only
     * what changed since its last download. Stops at the first failure; true when every step
     * succeeded.
     */
    @WorkerThread
    public static boolean syncUser(@NonNull Context context, @NonNull UserAsset user) {
        Debug.v("user: %s", user);
        for (StateTable table : STATES) {
            if (!uploadStates(context, user, table).successful) {
                return false;
            }
        }
        for (Class<?> cls : CONTENT) {
            if (!downloadChanges(context, user, cls).successful) {
                return false;
            }
        }
        for (Class<?> cls : USER_ASSETS) {
            if (!downloadChanges(context, user, cls).successful) {
                return false;
            }
        }
        for (StateTable table : STATES) {
            if (!downloadChanges(context, user, table.cls).successful) {
                return false;
            }
        }
        return downloadChanges(context, user, PossibilityOfPassingState.class).successful;
    }

    /**
     * Posts the flashcard states changed on this device (removals included) as a JSON array to
     * the flashcard_states path. On success the uploaded states count as synced, and removed ones
     * are dropped from the store.
     */
    @WorkerThread
    @NonNull
    public static Response uploadFlashcardStates(@NonNull Context context, @NonNull UserAsset user) {
        return uploadStates(context, user, STATES[0]);
    }

    /**
     * Posts the dirty rows of a state table (removals included) as a JSON array to the state's
     * @Api path. On success each row that was read counts as synced and a removed one is dropped;
     * a row saved again meanwhile was replaced by a new row, which stays dirty.
     */
    @WorkerThread
    @NonNull
    private static Response uploadStates(@NonNull Context context, @NonNull UserAsset user, @NonNull StateTable table) {
        ArrayList<BaseState> states = new ArrayList<>();
        // Only the table's own columns: a query of some state tables joins others.
        String name = table.uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(table.uri, new String[]{name + ".*"}, name + ".dirty=1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                states.add(table.reader.read(cursor));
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
                .setUrl(getUrl(table.cls))
                .setRequestBody(AssetFactory.getGson().toJson(states))
                .buildAndRunSynchronously();
        Debug.v("uploaded %d %s: %s", states.size(), table.cls.getSimpleName(), response);

        if (response.successful) {
            Uri uri = DatabaseContractHelper.setUriAsCalledFromSyncAdapter(table.uri);
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (BaseState state : states) {
                String[] args = {String.valueOf(state.getLocalId())};
                operations.add(state.isDeleted()
                        ? ContentProviderOperation.newDelete(uri).withSelection("_id=? AND deleted=1", args).build()
                        : ContentProviderOperation.newUpdate(uri).withSelection("_id=?", args).withValue("dirty", false).build());
            }
            response.successful = applyBatch(context, operations);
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
        return download(context, user, cls, null);
    }

    /**
     * Downloads one path: in full (active rows only) the first time, after that only the rows
     * changed since the last download, removals included. The time of a successful download is
     * kept for the next.
     */
    @NonNull
    private static Response downloadChanges(@NonNull Context context, @NonNull UserAsset user, @NonNull Class<?> cls) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = String.format(Locale.US, PREFS_LAST_UPDATED_AT, user.getId(), cls.getAnnotation(Api.class).path());
        Long lastUpdatedAt = preferences.contains(key) ? preferences.getLong(key, 0) : null;

        Response response = download(context, user, cls, lastUpdatedAt);
        if (response.successful) {
            preferences.edit().putLong(key, response.time).apply();
        }
        return response;
    }

    @NonNull
    private static Response download(@NonNull Context context, @NonNull UserAsset user, @NonNull Class<?> cls, @Nullable Long lastUpdatedAt) {
        Response response = new NetworkClient.Builder(context)
                .setMethod(NetworkClient.Method.GET)
                .setUserAsset(user)
                .setUrl(getUrl(cls))
                .setLastUpdatedAt(lastUpdatedAt)
                .setOnlyActive(lastUpdatedAt == null)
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
