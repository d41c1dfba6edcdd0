/*
 * Every load here builds SQL selection text with string arguments and runs it through query, which
 * asks the content resolver and turns each row into a model through a constructor or lambda;
 * queryFirst and count build on it. Writes go through saveState, which inserts a state's values at
 * that state's own URI. The update methods read the current state (from the store or from the
 * in-memory asset), change some fields, save it, and set the result back on the asset so memory
 * and store agree. Flashcard loads share loadFlashcardDetails for answers, rating, state and asset
 * tray. Purchase data from PurchaseOrderHelper flags categories and navigation items as purchased.
 */
package com.qualadex.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AppDashboardAsset;
import com.qualadex.android.model.AssetAssociable;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.BaseState;
import com.qualadex.android.model.BookmarkState;
import com.qualadex.android.model.CardAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogPageMarqueeAsset;
import com.qualadex.android.model.CatalogPageReviewAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.ContentSourceAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.DiscussionAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.GroupingAsset;
import com.qualadex.android.model.HotspotAsset;
import com.qualadex.android.model.LearningModuleAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PossibilityOfPassingState;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.model.RatingState;
import com.qualadex.android.model.Syncable;
import com.qualadex.android.model.TodoListItemAsset;
import com.qualadex.android.model.TopicAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.model.UserState;
import com.qualadex.android.provider.DatabaseContract;

import org.apache.commons.lang3.ArrayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

/**
 * Reads and writes the models in the local store (DatabaseProvider). Loads answer null, or an
 * empty list, when nothing matches. Local writes of states are marked for upload by the provider.
 */
public final class AssetHelper {

    /**
     * Only static helpers; the private constructor keeps the class from being instantiated.
     */
    private AssetHelper() {
    }

    // ------------------------------------------------------------------------------------------------------
    // Query Helpers
    // ------------------------------------------------------------------------------------------------------

    @NonNull
    private static <T> ArrayList<T> query(@NonNull ContentResolver resolver, @NonNull Uri uri, @Nullable String[] projection,
                                          @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder,
                                          @NonNull Function<Cursor, T> reader) {
        // Filled row by row below; a null cursor from the resolver leaves it empty, so callers get
        // an empty list, never null.
        ArrayList<T> items = new ArrayList<>();
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            // The reader gets the cursor already moved to each row in turn; it must read only the
            // current row and must not move or close the cursor, since this loop owns both.
            while (cursor.moveToNext()) {
                items.add(reader.apply(cursor));
            }
            // Closed once every row has been read; the models returned must not depend on the
            // cursor after this.
            cursor.close();
        }
        return items;
    }

    /**
     * Reads every matching row and keeps the first. No LIMIT is added, so callers that want one
     * particular row rely on their sort order or selection to pick it; null comes back when
     * nothing matches.
     */
    @Nullable
    private static <T> T queryFirst(@NonNull ContentResolver resolver, @NonNull Uri uri, @Nullable String[] projection,
                                    @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder,
                                    @NonNull Function<Cursor, T> reader) {
        ArrayList<T> items = query(resolver, uri, projection, selection, selectionArgs, sortOrder, reader);
        return items.isEmpty() ? null : items.get(0);
    }

    private static int count(@NonNull ContentResolver resolver, @NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Asks for count(*) as the only column and reads it from column 0 of the single row; with
        // no cursor the count is taken as 0.
        Integer count = queryFirst(resolver, uri, new String[]{"count(*)"}, selection, selectionArgs, null, cursor -> cursor.getInt(0));
        return count != null ? count : 0;
    }

    private static String[] args(Object... values) {
        // Each value becomes its String.valueOf text, so ints become decimal digits and a null
        // becomes the text "null". The order must match the ? marks of the selection, then those
        // of the sort order.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * "(?,?,?)" for n values.
     */
    private static String placeholders(int n) {
        // Example: n=3 joins three "?" with commas into "(?,?,?)"; n of 0 or below still gives
        // "(?)", since at least one mark is produced.
        return "(" + TextUtils.join(",", Collections.nCopies(Math.max(n, 1), "?")) + ")";
    }

    /**
     * The type name a model goes by in asset_type, bookmarkable_type and context_type columns.
     */
    @Nullable
    static String getAssetTypeName(@Nullable Object asset) {
        // The annotation is looked up on the runtime class first, then on its direct superclass
        // only; a model whose annotation sits two levels up, or nowhere, answers null, as does a
        // null asset.
        AssetType assetType = asset != null ? asset.getClass().getAnnotation(AssetType.class) : null;
        if (assetType == null && asset != null && asset.getClass().getSuperclass() != null) {
            assetType = asset.getClass().getSuperclass().getAnnotation(AssetType.class);
        }
        return assetType != null ? assetType.type() : null;
    }

    // ------------------------------------------------------------------------------------------------------
    // States
    // ------------------------------------------------------------------------------------------------------

    /**
     * Writes a state (replacing the stored state of the same thing); the provider marks it for
     * upload.
     */
    public static void saveState(@NonNull Context context, @NonNull BaseState baseState) {
        Debug.v("state: %s", baseState);
        // A save is just an insert at the state's own URI with its own values, so the state object
        // decides which table and which columns are written.
        context.getContentResolver().insert(baseState.getDatabaseUri(), baseState.getContentValues());
    }

    public static int countAllFlashcardStates(@NonNull Context context) {
        // Counts rows not marked deleted, across every flashcard and category.
        return count(context.getContentResolver(), DatabaseContract.FlashcardStates.CONTENT_URI, "deleted=0", null);
    }

    public static boolean flashcardHasState(@NonNull Context context, int flashcardId, int categoryId) {
        // A state counts only while its row is not marked deleted; the same flashcard in another
        // category has a separate state.
        return count(context.getContentResolver(), DatabaseContract.FlashcardStates.CONTENT_URI,
                "flashcard_id=? AND category_id=? AND deleted=0", args(flashcardId, categoryId)) > 0;
    }

    @Nullable
    private static FlashcardState loadFlashcardState(@NonNull ContentResolver resolver, int flashcardId, int categoryId) {
        // Keyed by flashcard and category together; a row marked deleted reads as no state.
        return queryFirst(resolver, DatabaseContract.FlashcardStates.CONTENT_URI, null,
                "flashcard_id=? AND category_id=? AND deleted=0", args(flashcardId, categoryId), null, FlashcardState::new);
    }

    /**
     * Records an answer to the flashcard in its category: the status, and whichever of correct,
     * time and raw answer data are given (null keeps the flashcard's current state values). The
     * answer also counts toward today's answered questions.
     */
    public static void updateFlashcardState(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, int flashcardStatusId,
                                            @Nullable Boolean correct, @Nullable Integer timeInSeconds, @Nullable String rawAnswerData,
                                            @Nullable Long answeredAt) {
        // Reuses the state already on the in-memory asset, so fields not passed here keep their
        // values; without one, a fresh state keyed by the flashcard and its category is started,
        // and nothing is read from the store.
        FlashcardState flashcardState = flashcardAsset.getFlashcardState() != null ? flashcardAsset.getFlashcardState()
                : new FlashcardState(flashcardAsset.getId(), flashcardAsset.getCategoryId());
        // The status is always overwritten, unlike the three optional values below.
        flashcardState.setFlashcardStatusId(flashcardStatusId);
        if (correct != null) {
            flashcardState.setCorrect(correct);
        }
        if (timeInSeconds != null) {
            flashcardState.setTimeInSeconds(timeInSeconds);
        }
        if (rawAnswerData != null) {
            flashcardState.setRawAnswerData(rawAnswerData);
        }
        // One timestamp serves as the default answer time, the creation stamp and the day of the
        // answered count, so all three agree even when the call runs across midnight.
        long now = System.currentTimeMillis();
        flashcardState.setAnsweredAt(answeredAt != null ? answeredAt : now);
        flashcardState.setMobileCreatedAt(now);
        // Clearing the flag revives a state that was marked deleted earlier, so the new answer is
        // stored as live.
        flashcardState.setDeleted(false);
        saveState(context, flashcardState);
        // The asset gets the saved object itself, so later updates through it start from these
        // values.
        flashcardAsset.setFlashcardState(flashcardState);

        // Today's tally is read back from the store and raised by one: a stored count of 4 becomes
        // 5, and no stored row gives 1. Each call adds one, so answering the same flashcard twice
        // counts two answers.
        String today = QuestionsAnsweredCountState.getFormattedDate(now);
        QuestionsAnsweredCountState todayCount = loadQuestionsAnsweredCount(context.getContentResolver(), today);
        QuestionsAnsweredCountState newCount = new QuestionsAnsweredCountState(today, (todayCount != null ? todayCount.getCount() : 0) + 1);
        newCount.setMobileCreatedAt(now);
        saveState(context, newCount);
    }

    /**
     * Clears the flashcard's answer: with delete the stored state is removed (the removal is
     * uploaded); else the state is emptied, and stored when save is set.
     */
    public static void resetFlashcardState(@NonNull Context context, @NonNull FlashcardAsset flashcardAsset, boolean delete, boolean save) {
        if (delete) {
            // The delete matches every row of that flashcard and category, whether marked deleted
            // or not.
            context.getContentResolver().delete(DatabaseContract.FlashcardStates.CONTENT_URI, "flashcard_id=? AND category_id=?",
                    args(flashcardAsset.getId(), flashcardAsset.getCategoryId()));
            // The asset is left with no state, so code reading it afterwards must allow for null.
            flashcardAsset.setFlashcardState(null);
            return;
        }
        // A fresh, empty state replaces the old one; nothing of the previous answer is carried
        // over.
        FlashcardState flashcardState = new FlashcardState(flashcardAsset.getId(), flashcardAsset.getCategoryId());
        flashcardState.setMobileCreatedAt(System.currentTimeMillis());
        flashcardAsset.setFlashcardState(flashcardState);
        // Selections are cleared so the answers shown agree with the empty state.
        for (AnswerAsset answerAsset : flashcardAsset.getAnswers()) {
            answerAsset.setSelected(false);
        }
        // Without save the reset exists only in memory; the stored answer stays until something
        // else saves a state for this flashcard.
        if (save) {
            saveState(context, flashcardState);
        }
    }

    @Nullable
    public static CategoryState loadCategoryState(@NonNull ContentResolver resolver, int categoryId) {
        // Only a row not marked deleted is returned.
        return queryFirst(resolver, DatabaseContract.CategoryStates.CONTENT_URI, null, "category_id=? AND deleted=0",
                args(categoryId), null, CategoryState::new);
    }

    /**
     * Stores the category's status, paging limit and current streak; the longest streak follows the
     * current one up, and the count of takes (number) goes up each time the category becomes
     * completed.
     */
    public static void updateCategoryState(@NonNull Context context, @NonNull CategoryAsset categoryAsset, int categoryStatusId,
                                           @Nullable Integer rightLimitIndex, @Nullable Integer streak) {
        // Starts from the stored state, not the asset's, so values written elsewhere are kept; a
        // category without one gets a new state carrying only its id.
        CategoryState categoryState = loadCategoryState(context.getContentResolver(), categoryAsset.getId());
        if (categoryState == null) {
            categoryState = new CategoryState();
            categoryState.setCategoryId(categoryAsset.getId());
        }
        // The take count rises only when the status changes into completed: stored in progress
        // with number 2 and new status completed gives 3, while a second call with completed again
        // leaves 3. The test must run before the status is overwritten below.
        int completed = CategoryStatus.getInstance(context).completed;
        if (categoryStatusId == completed && categoryState.getCategoryStatusId() != completed) {
            categoryState.setNumber(categoryState.getNumber() + 1);
        }
        categoryState.setCategoryStatusId(categoryStatusId);
        // Null keeps the stored paging limit.
        if (rightLimitIndex != null) {
            categoryState.setRightLimitIndex(rightLimitIndex);
        }
        if (streak != null) {
            // Example: longest 7 with streak 4 stores streak 4 and keeps longest 7; streak 9
            // raises both to 9. A null streak leaves both alone.
            categoryState.setStreak(streak);
            categoryState.setLongestStreak(Math.max(categoryState.getLongestStreak(), streak));
        }
        categoryState.setMobileCreatedAt(System.currentTimeMillis());
        saveState(context, categoryState);
        // The asset holds the saved object so it matches the store.
        categoryAsset.setCategoryState(categoryState);
    }

    @Nullable
    private static UserState loadUserState(@NonNull Context context, int userId) {
        // Only a row not marked deleted counts; a user without one reads as no state.
        return queryFirst(context.getContentResolver(), DatabaseContract.UserStates.CONTENT_URI, null, "user_id=? AND deleted=0",
                args(userId), null, UserState::new);
    }

    /**
     * The longest streak of the given user (the active user when null), 0 when none is stored.
     */
    public static long getLongestStreak(@NonNull Context context, @Nullable UserAsset user) {
        // A null user falls back to the active user's id from UserHelper.
        UserState userState = loadUserState(context, user != null ? user.getId() : UserHelper.getActiveUser(context));
        return userState != null ? userState.getLongestStreak() : 0;
    }

    public static void updateUserState(@NonNull Context context, int longestStreak) {
        int userId = UserHelper.getActiveUser(context);
        // The loaded state is reused, so its other fields, such as the study goal, are kept; only
        // the longest streak and creation stamp change. The given value is stored as is, without
        // comparing it to the stored one.
        UserState userState = loadUserState(context, userId);
        if (userState == null) {
            userState = new UserState();
            userState.setUserId(userId);
        }
        userState.setLongestStreak(longestStreak);
        userState.setMobileCreatedAt(System.currentTimeMillis());
        saveState(context, userState);
    }

    /**
     * The active user's daily study goal, 0 when not set.
     */
    static int loadStudyGoal(@NonNull Context context) {
        UserState userState = loadUserState(context, UserHelper.getActiveUser(context));
        return userState != null ? userState.getStudyGoal() : 0;
    }

    /**
     * The bookmark of an asset within a context asset, deleted or not; null when it was never
     * bookmarked there. Without a context asset (the player's case), the asset's bookmark in any
     * context, a live one first, as the rows' bookmarked flag counts it.
     */
    @Nullable
    public static BookmarkState loadBookmarkState(@NonNull Context context, @NonNull Syncable bookmarkable, @Nullable BaseAsset contextAsset) {
        // Without a context, rows are sorted by their deleted flag, so a row with 0 comes before
        // deleted ones and queryFirst picks a live bookmark when there is one. The bookmarkable is
        // cast to BaseAsset for its id, so it must be one.
        if (contextAsset == null) {
            return queryFirst(context.getContentResolver(), DatabaseContract.Bookmarks.CONTENT_URI, BookmarkState.PROJECTION_JOIN_ASSET,
                    "bookmarks.bookmarkable_id=? AND bookmarks.bookmarkable_type=?",
                    args(((BaseAsset) bookmarkable).getId(), getAssetTypeName(bookmarkable)), "bookmarks.deleted", BookmarkState::new);
        }
        // All four of id and type, for both the asset and its context, must match; the deleted
        // flag is not filtered, so a deleted bookmark is returned too.
        return queryFirst(context.getContentResolver(), DatabaseContract.Bookmarks.CONTENT_URI, BookmarkState.PROJECTION_JOIN_ASSET,
                "bookmarks.bookmarkable_id=? AND bookmarks.bookmarkable_type=? AND bookmarks.context_id=? AND bookmarks.context_type=?",
                args(((BaseAsset) bookmarkable).getId(), getAssetTypeName(bookmarkable), contextAsset.getId(), getAssetTypeName(contextAsset)),
                null, BookmarkState::new);
    }

    /**
     * Bookmarks the asset within the context asset (the category when no context is given), or
     * marks the bookmark deleted, and returns the stored bookmark. When a parent category is
     * given, the asset is bookmarked the same way within it too.
     */
    @Nullable
    public static BookmarkState updateBookmarkState(@NonNull Context context, @NonNull Syncable bookmarkable,
                                                    @Nullable CategoryAsset categoryAsset, @Nullable BaseAsset contextAsset,
                                                    @Nullable CategoryAsset parentCategoryAsset, boolean deleted) {
        // An explicit context wins over the category; with neither, the bookmark is stored under
        // context id 0 and a null context type.
        BaseAsset bookmarkContext = contextAsset != null ? contextAsset : categoryAsset;
        int bookmarkableId = ((BaseAsset) bookmarkable).getId();
        String bookmarkableType = getAssetTypeName(bookmarkable);
        // The deleted flag decides whether this save adds the bookmark or removes it.
        saveState(context, new BookmarkState(bookmarkableId, bookmarkableType, bookmarkContext != null ? bookmarkContext.getId() : 0,
                getAssetTypeName(bookmarkContext), deleted));
        // The parent category gets its own row unless it equals the context, so the same pair is
        // not written twice.
        if (parentCategoryAsset != null && !parentCategoryAsset.equals(bookmarkContext)) {
            saveState(context, new BookmarkState(bookmarkableId, bookmarkableType, parentCategoryAsset.getId(),
                    getAssetTypeName(parentCategoryAsset), deleted));
        }
        // Read back from the store for the main context only, so the result reflects what was
        // saved there, deleted flag included.
        return loadBookmarkState(context, bookmarkable, bookmarkContext);
    }

    /**
     * The user's rating of a discussion comment on the given scale; never null (no rating when
     * none is stored).
     */
    @NonNull
    public static RatingState loadRatingStateForAssetId(@NonNull ContentResolver resolver, @NonNull DiscussionAsset discussionAsset, @NonNull String kind) {
        String type = getAssetTypeName(discussionAsset);
        RatingState ratingState = queryFirst(resolver, DatabaseContract.RatingStates.CONTENT_URI, null,
                "rateable_id=? AND rateable_type=? AND kind=? AND deleted=0", args(discussionAsset.getId(), type, kind), null, RatingState::new);
        // A missing rating gives a new, unsaved state for that comment and scale, so callers can
        // fill and save it without a null check.
        return ratingState != null ? ratingState : new RatingState(discussionAsset.getId(), type, kind);
    }

    @Nullable
    private static QuestionsAnsweredCountState loadQuestionsAnsweredCount(@NonNull ContentResolver resolver, @NonNull String date) {
        // The date is matched as exact text, so it must be in the same form as the stored date
        // column.
        return queryFirst(resolver, DatabaseContract.QuestionsAnsweredCounts.CONTENT_URI, null, "date=? AND deleted=0", args(date), null,
                QuestionsAnsweredCountState::new);
    }

    /**
     * The answered count of the day of the calendar (its date taken in the given zone, else in
     * the device's); null when none is stored.
     */
    @Nullable
    public static QuestionsAnsweredCountState loadQuestionsAnsweredCountForDate(@NonNull ContentResolver resolver, @NonNull Calendar calendar,
                                                                               @Nullable TimeZone timeZone) {
        String date;
        // With a zone the day is taken there: an instant at 23:30 in UTC falls on the next day in
        // a zone two hours ahead. The US locale keeps the digits plain whatever the device's
        // language.
        if (timeZone != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(timeZone);
            date = format.format(calendar.getTime());
        } else {
            // Without a zone the date comes from QuestionsAnsweredCountState's own formatting, the
            // same one updateFlashcardState uses when it stores counts.
            date = QuestionsAnsweredCountState.getFormattedDate(calendar.getTimeInMillis());
        }
        return loadQuestionsAnsweredCount(resolver, date);
    }

    /**
     * Answered counts by day ("yyyy-MM-dd"), from the day of since on (all days when null).
     */
    @NonNull
    public static HashMap<String, Integer> loadQuestionsAnsweredCounts(@NonNull ContentResolver resolver, @Nullable Calendar since) {
        HashMap<String, Integer> counts = new HashMap<>();
        // Dates are compared as text; in the yyyy-MM-dd form that text order follows the calendar.
        String selection = since != null ? "deleted=0 AND date>=?" : "deleted=0";
        String[] selectionArgs = since != null ? args(QuestionsAnsweredCountState.getFormattedDate(since.getTimeInMillis())) : null;
        for (QuestionsAnsweredCountState state : query(resolver, DatabaseContract.QuestionsAnsweredCounts.CONTENT_URI, null, selection,
                selectionArgs, null, QuestionsAnsweredCountState::new)) {
            // Should two live rows share a date, the later row read overwrites the earlier one in
            // the map.
            counts.put(state.getDate(), state.getCount());
        }
        return counts;
    }

    @Nullable
    public static PossibilityOfPassingState loadPossibilityOfPassingState(@NonNull Context context, @NonNull UserAsset user) {
        // No order is given, so with several live rows for the user the first one returned is
        // used.
        return queryFirst(context.getContentResolver(), DatabaseContract.PossibilityOfPassingStates.CONTENT_URI, null,
                "user_id=? AND deleted=0", args(user.getId()), null, PossibilityOfPassingState::new);
    }

    @Nullable
    public static UserProfileStateEntry loadUserProfileStateEntry(@NonNull Context context, @NonNull String columnName) {
        return queryFirst(context.getContentResolver(), DatabaseContract.UserProfileStates.CONTENT_URI, null,
                "column_name=? AND deleted=0", args(columnName), null, UserProfileStateEntry::new);
    }

    // ------------------------------------------------------------------------------------------------------
    // User, Product Variables
    // ------------------------------------------------------------------------------------------------------

    @Nullable
    public static UserAsset loadUser(@NonNull Context context, int userId) {
        // Matches on id alone; no deleted filter applies to users.
        return queryFirst(context.getContentResolver(), DatabaseContract.User.CONTENT_URI, null, "id=?", args(userId), null, UserAsset::new);
    }

    @Nullable
    public static UserProfileConfigurationAsset loadUserProfileConfigurationAsset(@NonNull Context context, int id) {
        return queryFirst(context.getContentResolver(), DatabaseContract.UserProfileConfigurations.CONTENT_URI, null, "id=?", args(id),
                null, UserProfileConfigurationAsset::new);
    }

    /**
     * The product variable of that name, read as the type of the default (String when the default
     * is null; booleans from "true"/"1"). The default answers when the variable is missing or does
     * not read as that type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T loadProductVar(@NonNull Context context, @NonNull String name, @Nullable T defaultValue) {
        // Only the value column is read; a missing name leaves value null and the default is
        // returned untouched.
        String value = queryFirst(context.getContentResolver(), DatabaseContract.ProductVars.CONTENT_URI, new String[]{"value"},
                "name=?", args(name), null, cursor -> cursor.getString(0));
        if (value == null) {
            return defaultValue;
        }
        try {
            // The runtime class of the default picks the parse. A null default returns the raw
            // text through an unchecked cast, so T must then be String at the caller.
            if (defaultValue == null || defaultValue instanceof String) {
                return (T) value;
            } else if (defaultValue instanceof Integer) {
                // Example: default 5 with stored " 12 " trims and gives 12; stored "abc" throws,
                // is caught below, and gives 5.
                return (T) Integer.valueOf(value.trim());
            } else if (defaultValue instanceof Long) {
                return (T) Long.valueOf(value.trim());
            } else if (defaultValue instanceof Float) {
                return (T) Float.valueOf(value.trim());
            } else if (defaultValue instanceof Double) {
                return (T) Double.valueOf(value.trim());
            } else if (defaultValue instanceof Boolean) {
                // This branch never throws: "TRUE" and "1" give true, any other text such as "yes"
                // gives false rather than the default.
                return (T) Boolean.valueOf("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
            }
        } catch (NumberFormatException e) {
            // Only the numeric branches reach here, and they need a non-null default, so
            // defaultValue is non-null when its class name is read.
            Debug.w("Product var " + name + " is not a " + defaultValue.getClass().getSimpleName() + ": " + value);
        }
        // Reached after a failed parse, and for a default of a type not listed above, such as a
        // Character.
        return defaultValue;
    }

    // ------------------------------------------------------------------------------------------------------
    // Navigation, Dashboards
    // ------------------------------------------------------------------------------------------------------

    @Nullable
    public static NavigationGroupAsset loadNavigationGroup(@NonNull Context context, int id) {
        return queryFirst(context.getContentResolver(), DatabaseContract.NavigationGroups.CONTENT_URI, null, "id=?", args(id), null,
                NavigationGroupAsset::new);
    }

    @Nullable
    public static NavigationGroupAsset loadNavigationGroupByName(@NonNull Context context, @NonNull String name) {
        // With several groups of that name, the first one returned is used.
        return queryFirst(context.getContentResolver(), DatabaseContract.NavigationGroups.CONTENT_URI, null, "name=?", args(name), null,
                NavigationGroupAsset::new);
    }

    @Nullable
    public static NavigationItemAsset loadNavigationItem(@NonNull Context context, @NonNull String id) {
        return queryFirst(context.getContentResolver(), DatabaseContract.NavigationItems.CONTENT_URI, null, "id=?", args(id), null,
                NavigationItemAsset::new);
    }

    /**
     * The items leading to any of the destinations, in group order.
     */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItems(@NonNull Context context, @NonNull String[] destinations) {
        // The destinations are bound directly as the IN list's values, one ? each; rows come
        // grouped by navigation group, then by sort order within it.
        return query(context.getContentResolver(), DatabaseContract.NavigationItems.CONTENT_URI, null,
                "navigation_destination IN " + placeholders(destinations.length), destinations, "navigation_group_id, sort_order",
                NavigationItemAsset::new);
    }

    /**
     * The items of a group in order, less the excluded ids.
     */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupId(@NonNull Context context, int groupId, @Nullable List<Integer> excludeIds) {
        ArrayList<NavigationItemAsset> items = query(context.getContentResolver(), DatabaseContract.NavigationItems.CONTENT_URI, null,
                "navigation_group_id=?", args(groupId), "sort_order", NavigationItemAsset::new);
        if (excludeIds != null) {
            // Exclusions are applied in memory after the query, so the remaining items keep their
            // order.
            items.removeIf(item -> excludeIds.contains(item.getId()));
        }
        return items;
    }

    /**
     * As loadNavigationItemsByGroupId, with each item flagged purchased when the user owns it.
     */
    @NonNull
    public static ArrayList<NavigationItemAsset> loadNavigationItemsByGroupIdWithOwnership(@NonNull Context context, int groupId,
                                                                                         @Nullable List<Integer> excludeIds) {
        ArrayList<NavigationItemAsset> items = loadNavigationItemsByGroupId(context, groupId, excludeIds);
        // Ownership comes from PurchaseOrderHelper's purchase data, not from the store; an item
        // whose id is absent is flagged not purchased.
        HashSet<Integer> purchased = PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedNavigationItemIds;
        for (NavigationItemAsset item : items) {
            item.setPurchased(purchased.contains(item.getId()));
        }
        return items;
    }

    /**
     * Puts into the item's extras how many top-level categories its destination lists
     * ("key_nav_item_count") and how many of them the user owns ("key_nav_item_purchased_count").
     * The item's resource id is the category type.
     */
    public static void setNavItemCounts(@NonNull Context context, @NonNull NavigationItemAsset navigationItemAsset) {
        HashSet<Integer> purchased = PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedCategoryIds;
        // Only top-level categories (parent 0) of the type named by the item's resource id are
        // counted.
        ArrayList<Integer> ids = query(context.getContentResolver(), DatabaseContract.Categories.CONTENT_URI, new String[]{"categories.id"},
                "categories.category_type_id=? AND categories.parent_category_id=0", args(navigationItemAsset.getResourceId()), null,
                cursor -> cursor.getInt(0));
        int purchasedCount = 0;
        // Example: ids 3, 5 and 8 with purchased ids 5 and 9 put 3 and 1 into the extras.
        for (int id : ids) {
            purchasedCount += purchased.contains(id) ? 1 : 0;
        }
        navigationItemAsset.getExtraBundle().putInt("key_nav_item_count", ids.size());
        navigationItemAsset.getExtraBundle().putInt("key_nav_item_purchased_count", purchasedCount);
    }

    @Nullable
    public static AppDashboardAsset loadAppDashboardAsset(@NonNull Context context, int id) {
        return queryFirst(context.getContentResolver(), DatabaseContract.AppDashboards.CONTENT_URI, null, "id=?", args(id), null,
                AppDashboardAsset::new);
    }

    /**
     * The widgets of the home dashboard, in order.
     */
    @NonNull
    public static List<DashboardWidgetAsset> loadDashboardWidgetAssets(@NonNull Context context) {
        // Widgets of every dashboard flagged home come back together, ordered by their own sort
        // order.
        return query(context.getContentResolver(), DatabaseContract.DashboardWidgets.CONTENT_URI, null,
                "app_dashboard_id IN (SELECT id FROM app_dashboards WHERE is_home=1)", null, "sort_order", DashboardWidgetAsset::new);
    }

    @NonNull
    public static List<DashboardWidgetAsset> loadDashboardWidgetAssets(@NonNull Context context, int dashboardId) {
        return query(context.getContentResolver(), DatabaseContract.DashboardWidgets.CONTENT_URI, null, "app_dashboard_id=?",
                args(dashboardId), "sort_order", DashboardWidgetAsset::new);
    }

    /**
     * The items of a to-do list widget, in order, each with whether the user has done it (its
     * state, which TodoListHelper writes).
     */
    @NonNull
    public static ArrayList<TodoListItemAsset> loadTodoListItems(@NonNull Context context, int dashboardWidgetId) {
        // The completed column is computed per item: 1 when any live state row marks it completed,
        // else 0; the item's other columns come from its table unchanged.
        return query(context.getContentResolver(), DatabaseContract.TodoListItems.CONTENT_URI, new String[]{"todo_list_items.*",
                        "EXISTS (SELECT 1 FROM todo_list_item_states WHERE todo_list_item_states.todo_list_item_id=todo_list_items.id"
                                + " AND todo_list_item_states.completed=1 AND todo_list_item_states.deleted=0) AS completed"},
                "dashboard_widget_id=?", args(dashboardWidgetId), "sort_order", TodoListItemAsset::new);
    }

    // ------------------------------------------------------------------------------------------------------
    // Decks, Cards, Topics, Attachments, Content Sources
    // ------------------------------------------------------------------------------------------------------

    @NonNull
    public static ArrayList<DeckAsset> loadDashboardWidgetsDecks(@NonNull Context context, int dashboardWidgetId) {
        // Only decks attached to the widget, in deck sort order; no cards are loaded here.
        return query(context.getContentResolver(), DatabaseContract.Decks.CONTENT_URI, DeckAsset.PROJECTION, "decks.dashboard_widget_id=?",
                args(dashboardWidgetId), "decks.sort_order", cursor -> new DeckAsset(cursor, false));
    }

    /**
     * A deck, with its cards when withCards is set.
     */
    @Nullable
    public static DeckAsset loadDeckAsset(@NonNull Context context, int id, boolean withCards) {
        DeckAsset deckAsset = queryFirst(context.getContentResolver(), DatabaseContract.Decks.CONTENT_URI, DeckAsset.PROJECTION,
                "decks.id=?", args(id), null, cursor -> new DeckAsset(cursor, false));
        // Cards come from a second query, and only when the deck exists and withCards is set.
        if (deckAsset != null && withCards) {
            deckAsset.setCards(loadCardAssets(context, id));
        }
        return deckAsset;
    }

    /**
     * The cards of a deck in order, each with the asset it points at. A category card counts its
     * published subcategories, and its category is flagged purchased when the user owns it.
     */
    @NonNull
    public static ArrayList<CardAsset> loadCardAssets(@NonNull Context context, int deckId) {
        // The projection is built for the active user, whose id is passed as text.
        ArrayList<CardAsset> cards = query(context.getContentResolver(), DatabaseContract.Cards.CONTENT_URI,
                CardAsset.getProjection(String.valueOf(UserHelper.getActiveUser(context))), "cards.deck_id=?", args(deckId),
                "cards.sort_order", CardAsset::new);
        HashSet<Integer> purchased = null;
        for (CardAsset card : cards) {
            if (card.getAsset() instanceof CategoryAsset) {
                // The purchase data is fetched once, on the first category card, and not at all
                // for a deck without category cards.
                if (purchased == null) {
                    purchased = PurchaseOrderHelper.getInstance(context).getPurchaseData().purchasedCategoryIds;
                }
                ((CategoryAsset) card.getAsset()).setPurchased(purchased.contains(card.getAsset().getId()));
                // Category cards take their singular and plural names from string resources,
                // replacing whatever the row gave.
                card.setDisplayNameSingular(context.getString(R.string.category_card_item));
                card.setDisplayNamePlural(context.getString(R.string.category_card_items));
            }
        }
        return cards;
    }

    @Nullable
    public static TopicAsset loadTopicAsset(@NonNull Context context, int id) {
        return queryFirst(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI, TopicAsset.PROJECTION, "topics.id=?",
                args(id), null, cursor -> new TopicAsset(cursor, false));
    }

    /**
     * The scenario a category is built on: the first of its topics whose type is "Scenario".
     */
    @Nullable
    public static TopicAsset loadScenarioTopic(@NonNull Context context, int categoryId) {
        // Joins through product associations, so only topics associated with the category are
        // candidates; the association's sort order decides which Scenario topic comes first.
        return queryFirst(context.getContentResolver(), DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS, TopicAsset.PROJECTION,
                "categories.id=? AND topics.topic_type='Scenario'", args(categoryId), "product_associations.sort_order",
                cursor -> new TopicAsset(cursor, false));
    }

    /**
     * The attachment with its playback state and the user's up/down vote on it.
     */
    @Nullable
    public static AttachmentAsset loadAttachment(@NonNull Context context, int id) {
        AttachmentAsset attachmentAsset = queryFirst(context.getContentResolver(), DatabaseContract.Attachments.CONTENT_URI, AttachmentAsset.PROJECTION,
                "attachments.id=?", args(id), null, cursor -> new AttachmentAsset(cursor, false));
        if (attachmentAsset != null) {
            // The rating is searched only among up/down votes on an attachment with this id; other
            // kinds are ignored.
            RatingState ratingState = queryFirst(context.getContentResolver(), DatabaseContract.RatingStates.CONTENT_URI, null,
                    "rateable_id=? AND rateable_type='Attachment' AND kind=? AND deleted=0", args(id, RatingHelper.KIND_UP_DOWN), null, RatingState::new);
            // When none is stored the attachment keeps the rating state its constructor gave it.
            if (ratingState != null) {
                attachmentAsset.setRatingState(ratingState);
            }
        }
        return attachmentAsset;
    }

    /**
     * The attachments of a category in order, of the types the app plays or shows.
     */
    @NonNull
    public static ArrayList<AttachmentAsset> loadCategoryAttachments(@NonNull Context context, int categoryId) {
        // An attachment qualifies when associated with the category and allowed by MediaHelper's
        // selection. The category id is passed twice, for the two subqueries that name
        // category_id=?, and the ORDER BY subquery sorts by the association's order.
        return query(context.getContentResolver(), DatabaseContract.Attachments.CONTENT_URI, AttachmentAsset.PROJECTION,
                "attachments.id IN (SELECT asset_id FROM product_associations WHERE asset_type='Attachment' AND category_id=?) AND "
                        + MediaHelper.getCategoriesSupportedAttachmentsQuerySelection(), args(categoryId, categoryId),
                "(SELECT sort_order FROM product_associations WHERE asset_type='Attachment' AND category_id=? AND asset_id=attachments.id)",
                cursor -> new AttachmentAsset(cursor, false));
    }

    @Nullable
    public static ContentSourceAsset loadContentSource(@NonNull Context context, int id) {
        return queryFirst(context.getContentResolver(), DatabaseContract.ContentSources.CONTENT_URI, ContentSourceAsset.PROJECTION,
                "content_sources.id=?", args(id), null, ContentSourceAsset::new);
    }

    // ------------------------------------------------------------------------------------------------------
    // Groupings, Learning Modules
    // ------------------------------------------------------------------------------------------------------

    private static String groupingItemIds(String assetType) {
        // The asset type is written into the SQL text while the grouping id stays a ? mark;
        // callers pass fixed type names.
        return "(SELECT asset_id FROM grouping_items WHERE grouping_items.grouping_id=? AND grouping_items.asset_type='" + assetType + "')";
    }

    /**
     * An ORDER BY term whose ? (the grouping id) follows the selection's arguments.
     */
    private static String groupingItemOrder(String table, String assetType) {
        // Each row looks up its own sort order in grouping_items by matching asset_id to the
        // table's id column.
        return "(SELECT sort_order FROM grouping_items WHERE grouping_items.grouping_id=? AND grouping_items.asset_type='" + assetType
                + "' AND grouping_items.asset_id=" + table + ".id)";
    }

    /**
     * The tabs of a grouping's asset tray: its child groupings, in order.
     */
    @NonNull
    public static ArrayList<GroupingAsset> loadAssetTrayTabs(@NonNull Context context, int groupingId) {
        // Only direct children by parent_id; deeper groupings are not included.
        return query(context.getContentResolver(), DatabaseContract.Groupings.CONTENT_URI, GroupingAsset.PROJECTION,
                "groupings.parent_id=?", args(groupingId), "groupings.sort_order", GroupingAsset::new);
    }

    /**
     * The groupings of a category type, in order.
     */
    @NonNull
    public static ArrayList<GroupingAsset> loadGroupings(@NonNull Context context, int categoryTypeId, @NonNull PurchaseOrderHelper.Data data) {
        // Filtered by category type alone and ordered by the groupings' sort order.
        ArrayList<GroupingAsset> groupings = query(context.getContentResolver(), DatabaseContract.Groupings.CONTENT_URI,
                GroupingAsset.PROJECTION, "groupings.category_type_id=?", args(categoryTypeId), "groupings.sort_order", GroupingAsset::new);
        Debug.v("groupings: %d, purchased categories: %d", groupings.size(), data.purchasedCategoryIds.size());
        return groupings;
    }

    @NonNull
    public static ArrayList<TopicAsset> loadTopicsForGroupingId(@NonNull Context context, int groupingId) {
        // The grouping id goes in twice: once for the IN subquery and once for the ORDER BY
        // subquery that sorts topics by their grouping order.
        return query(context.getContentResolver(), DatabaseContract.Topics.CONTENT_URI, TopicAsset.PROJECTION,
                "topics.id IN " + groupingItemIds("Topic"), args(groupingId, groupingId), groupingItemOrder("topics", "Topic"),
                cursor -> new TopicAsset(cursor, false));
    }

    @NonNull
    public static ArrayList<CategoryTypeAsset> loadGroupingCategoryTypeAssets(@NonNull Context context, int groupingId) {
        // Same two-argument pattern as the topics, over the category_types table.
        return query(context.getContentResolver(), DatabaseContract.CategoryTypes.CONTENT_URI, null,
                "id IN " + groupingItemIds("CategoryType"), args(groupingId, groupingId),
                groupingItemOrder("category_types", "CategoryType"), CategoryTypeAsset::new);
    }

    /**
     * The flashcards of a quiz grouping in order, with their states (kept without a category).
     */
    @NonNull
    public static ArrayList<FlashcardAsset> loadQuizGroupingFlashcards(@NonNull Context context, int groupingId) {
        // Putting DISTINCT on the id as the first column makes the whole select distinct, so
        // repeated identical rows collapse to one flashcard; the grouping id is bound twice, as
        // for topics.
        ArrayList<FlashcardAsset> flashcards = query(context.getContentResolver(), DatabaseContract.Flashcards.CONTENT_URI,
                ArrayUtils.add(FlashcardAsset.PROJECTION, 0, "DISTINCT flashcards.id AS id"), "flashcards.id IN " + groupingItemIds("Flashcard"),
                args(groupingId, groupingId), groupingItemOrder("flashcards", "Flashcard"), FlashcardAsset::new);
        for (FlashcardAsset flashcard : flashcards) {
            // Category 0 is set before the details so the state loaded is the flashcard's state
            // outside any category.
            flashcard.setCategoryId(0);
            loadFlashcardDetails(context.getContentResolver(), flashcard, true, false);
        }
        return flashcards;
    }

    public static void loadQuizGroupingFlashcardsWithGroupingState(@NonNull Context context, @NonNull QuizGroupingAsset quizGroupingAsset) {
        // Replaces the grouping's flashcards with a fresh load.
        quizGroupingAsset.setFlashcardAssets(loadQuizGroupingFlashcards(context, quizGroupingAsset.getId()));
    }

    /**
     * A learning module with its item count and how many items the user has viewed (answered
     * flashcards, played attachments).
     */
    @Nullable
    public static LearningModuleAsset loadLearningModuleAssetForCards(@NonNull ContentResolver resolver, int id) {
        // total_items counts every item of the module, whatever its type. The flashcard part of
        // viewed_items counts flashcard items with a live state whose status is not 0, in any
        // category, as that subquery has no category filter; items of types other than flashcards
        // and attachments add to the total only.
        return queryFirst(resolver, DatabaseContract.LearningModules.CONTENT_URI, new String[]{
                "id", "title", "description", "completion_time",
                "(SELECT count(*) FROM learning_module_items WHERE learning_module_items.learning_module_id=learning_modules.id) AS total_items",
                "(SELECT count(*) FROM learning_module_items WHERE learning_module_items.learning_module_id=learning_modules.id AND ("
                        + "(learning_module_items.asset_type='Flashcard' AND learning_module_items.asset_id IN"
                        + " (SELECT flashcard_id FROM flashcard_states WHERE deleted=0 AND flashcard_status_id!=0))"
                        + " OR (learning_module_items.asset_type='Attachment' AND learning_module_items.asset_id IN"
                        + " (SELECT attachment_id FROM attachment_states WHERE deleted=0 AND current_timestamp IS NOT NULL)))) AS viewed_items"
        }, "id=?", args(id), null, LearningModuleAsset::new);
    }

    // ------------------------------------------------------------------------------------------------------
    // Categories
    // ------------------------------------------------------------------------------------------------------

    private static String[] categoryProjection(boolean joinState) {
        // With joinState the state columns are appended after the category's own, so the base
        // projection keeps its column positions.
        return joinState ? ArrayUtils.addAll(CategoryAsset.PROJECTION, CategoryAsset.PROJECTION_STATE) : CategoryAsset.PROJECTION;
    }

    /**
     * A category, with its state when joinState is set; with requirePublished an unpublished
     * category answers null.
     */
    @Nullable
    public static CategoryAsset loadCategory(@NonNull ContentResolver resolver, int id, boolean requirePublished, boolean joinState) {
        // requirePublished adds a published=1 test to the id match; without it a category is found
        // whatever its flag.
        return queryFirst(resolver, DatabaseContract.Categories.CONTENT_URI, categoryProjection(joinState),
                "categories.id=?" + (requirePublished ? " AND categories.published=1" : ""), args(id), null, CategoryAsset::new);
    }

    /**
     * The categories of the types (any type when null or empty) whose parent is one of parentIds
     * (comma-separated; "0" for the top level), in order unless orderBy says otherwise. Unpublished
     * categories are left out unless includeUnpublished is set. Each is flagged purchased when in
     * purchasedIds; with onlyPurchased the others are left out, and when availableIds is given the
     * categories neither purchased nor available are left out too.
     */
    @NonNull
    public static ArrayList<CategoryInfo> loadCategories(@NonNull ContentResolver resolver, @Nullable HashSet<Integer> categoryTypeIds,
                                                         @NonNull String parentIds, @Nullable String orderBy,
                                                         @Nullable Collection<Integer> purchasedIds, @Nullable Collection<Integer> availableIds,
                                                         boolean joinState, boolean onlyPurchased, boolean includeUnpublished) {
        ArrayList<String> selectionArgs = new ArrayList<>();
        StringBuilder selection = new StringBuilder();
        // Parent ids are split on commas and trimmed, one ? each: "0, 12" becomes the arguments
        // "0" and "12" for "categories.parent_category_id IN (?,?)". Parents are added before
        // types, matching the order of the ? marks.
        String[] parents = TextUtils.split(parentIds, ",");
        selection.append("categories.parent_category_id IN ").append(placeholders(parents.length));
        for (String parent : parents) {
            selectionArgs.add(parent.trim());
        }
        if (categoryTypeIds != null && !categoryTypeIds.isEmpty()) {
            // Type ids follow the HashSet's iteration order; the IN test does not depend on it.
            selection.append(" AND categories.category_type_id IN ").append(placeholders(categoryTypeIds.size()));
            for (Integer categoryTypeId : categoryTypeIds) {
                selectionArgs.add(String.valueOf(categoryTypeId));
            }
        }
        if (!includeUnpublished) {
            // An unpublished category still shows when the first row of the user table has
            // previewer set to 1.
            selection.append(" AND (categories.published=1 OR (SELECT previewer FROM user LIMIT 1)=1)");
        }
        ArrayList<CategoryInfo> categoryInfos = new ArrayList<>();
        // The default order is sort order, then name to settle ties.
        for (CategoryAsset categoryAsset : query(resolver, DatabaseContract.Categories.CONTENT_URI, categoryProjection(joinState),
                selection.toString(), selectionArgs.toArray(new String[0]), orderBy != null ? orderBy : "categories.sort_order, categories.name",
                CategoryAsset::new)) {
            CategoryInfo categoryInfo = new CategoryInfo(categoryAsset);
            // A purchased category is always kept. Otherwise it is dropped when onlyPurchased is
            // set, or when availableIds is given without its id. Example: purchased {1}, available
            // {2}: 1 and 2 are kept, 3 is dropped; with onlyPurchased only 1 stays.
            boolean purchased = purchasedIds != null && purchasedIds.contains(categoryInfo.getId());
            categoryInfo.setPurchased(purchased);
            if ((onlyPurchased && !purchased) || (availableIds != null && !purchased && !availableIds.contains(categoryInfo.getId()))) {
                continue;
            }
            categoryInfos.add(categoryInfo);
        }
        return categoryInfos;
    }

    /**
     * Every descendant of the category, depth first, flagged purchased from the data.
     */
    @NonNull
    public static ArrayList<CategoryInfo> loadCategorySubcategoriesRecursive(@NonNull ContentResolver resolver, @NonNull CategoryInfo categoryInfo,
                                                                             @NonNull PurchaseOrderHelper.Data data, boolean joinState) {
        ArrayList<CategoryInfo> descendants = new ArrayList<>();
        // Each child is added before its own descendants, giving depth-first pre-order;
        // unpublished children are left out, and one query runs per category visited.
        for (CategoryInfo child : loadCategories(resolver, null, String.valueOf(categoryInfo.getId()), null, data.purchasedCategoryIds,
                null, joinState, false, false)) {
            descendants.add(child);
            descendants.addAll(loadCategorySubcategoriesRecursive(resolver, child, data, joinState));
        }
        return descendants;
    }

    /**
     * The given categories and all their descendants.
     */
    @NonNull
    static HashSet<Integer> loadCategoryIdsWithDescendants(@NonNull ContentResolver resolver, @NonNull Collection<Integer> categoryIds) {
        // Walks down one generation per query: from {1}, children {2, 3} are added, then {4} as a
        // child of 2 or 3, and the loop ends when a query yields nothing new.
        HashSet<Integer> all = new HashSet<>(categoryIds);
        ArrayList<Integer> parents = new ArrayList<>(categoryIds);
        while (!parents.isEmpty()) {
            ArrayList<Integer> children = query(resolver, DatabaseContract.Categories.CONTENT_URI, new String[]{"categories.id"},
                    "categories.parent_category_id IN " + placeholders(parents.size()), args(parents.toArray()), null, cursor -> cursor.getInt(0));
            // Removing ids already seen keeps a category listed under two parents, or a loop of
            // parents, from being queried again, so the walk always ends.
            children.removeAll(all);
            all.addAll(children);
            parents = children;
        }
        return all;
    }

    // ------------------------------------------------------------------------------------------------------
    // Flashcards
    // ------------------------------------------------------------------------------------------------------

    @NonNull
    public static ArrayList<AnswerAsset> loadAnswers(@NonNull ContentResolver resolver, @NonNull String flashcardId) {
        return query(resolver, DatabaseContract.Answers.CONTENT_URI, AnswerAsset.PROJECTION, "answers.flashcard_id=?", args(flashcardId),
                "answers.sort_order", AnswerAsset::new);
    }

    @Nullable
    public static HotspotAsset loadHotspot(@NonNull ContentResolver resolver, int flashcardId) {
        // The first hotspot found for the flashcard, or null.
        return queryFirst(resolver, DatabaseContract.Hotspots.CONTENT_URI, null, "flashcard_id=?", args(flashcardId), null, HotspotAsset::new);
    }

    /**
     * Adds the flashcard's answers and rating and, on request, its state in its category (an empty
     * state when none is stored) and its associated assets (the asset tray) with its scenario.
     */
    private static void loadFlashcardDetails(@NonNull ContentResolver resolver, @NonNull FlashcardAsset flashcard, boolean joinState, boolean joinAssetTray) {
        // Answers are loaded whatever the flags.
        flashcard.setAnswers(loadAnswers(resolver, String.valueOf(flashcard.getId())));
        // Any live rating of the flashcard matches, of any kind; with several, the first returned
        // is used. Without one the flashcard keeps the rating state it was built with.
        RatingState ratingState = queryFirst(resolver, DatabaseContract.RatingStates.CONTENT_URI, null,
                "rateable_id=? AND rateable_type='Flashcard' AND deleted=0", args(flashcard.getId()), null, RatingState::new);
        if (ratingState != null) {
            flashcard.setRatingState(ratingState);
        }
        if (joinState) {
            // The state is looked up under the flashcard's current category id, so callers set
            // that id first; a missing state is replaced by an empty one, so with joinState the
            // flashcard never ends up without a state.
            FlashcardState flashcardState = loadFlashcardState(resolver, flashcard.getId(), flashcard.getCategoryId());
            flashcard.setFlashcardState(flashcardState != null ? flashcardState : new FlashcardState(flashcard.getId(), flashcard.getCategoryId()));
            // Runs only once the state is set on the flashcard.
            Utils.restoreAnswerSelectionFromState(flashcard);
        }
        if (joinAssetTray) {
            ArrayList<AssetAssociable> associables = new ArrayList<>();
            // Topics, then attachments, then decks are appended; each block is in its own
            // association order, so the tray is not one merged ordering.
            associables.addAll(queryAssociated(resolver, DatabaseContract.Topics.CONTENT_URI, TopicAsset.PROJECTION, "topics", "Topic",
                    flashcard.getId(), cursor -> new TopicAsset(cursor, false)));
            associables.addAll(queryAssociated(resolver, DatabaseContract.Attachments.CONTENT_URI, AttachmentAsset.PROJECTION, "attachments",
                    "Attachment", flashcard.getId(), cursor -> new AttachmentAsset(cursor, false)));
            associables.addAll(queryAssociated(resolver, DatabaseContract.Decks.CONTENT_URI, DeckAsset.PROJECTION, "decks", "Deck",
                    flashcard.getId(), cursor -> new DeckAsset(cursor, false)));
            flashcard.setAssetAssociables(associables);
            // A scenario is loaded only for a positive topic id; otherwise the scenario box is
            // left as it was.
            if (flashcard.getScenarioTopicId() > 0) {
                flashcard.setScenarioBox(queryFirst(resolver, DatabaseContract.Topics.CONTENT_URI, TopicAsset.PROJECTION, "topics.id=?",
                        args(flashcard.getScenarioTopicId()), null, cursor -> new TopicAsset(cursor, false)));
            }
        }
    }

    /**
     * The assets of one type associated with a flashcard, each with its association's context,
     * display type and order ("asset_associations_*"), in association order.
     */
    private static <T> ArrayList<T> queryAssociated(ContentResolver resolver, Uri uri, String[] projection, String table, String assetType,
                                                    int flashcardId, Function<Cursor, T> reader) {
        // Shared tail of the three correlated subqueries: each finds this asset's association with
        // the flashcard and type, and LIMIT 1 keeps one value when an asset is associated more
        // than once.
        String association = " FROM asset_associations WHERE asset_associations.flashcard_id=?"
                + " AND asset_associations.asset_type=? AND asset_associations.asset_id=" + table + ".id LIMIT 1)";
        String[] columns = ArrayUtils.addAll(projection,
                "(SELECT context" + association + " AS asset_associations_context",
                "(SELECT display_type" + association + " AS asset_associations_display_type",
                "(SELECT sort_order" + association + " AS asset_associations_sort_order");
        // Eight arguments: a flashcard id and type pair for each of the three column subqueries,
        // which come first in the SELECT, then one pair for the selection. Sorting uses the alias
        // of the sort-order column.
        return query(resolver, uri, columns, table + ".id IN (SELECT asset_id FROM asset_associations WHERE flashcard_id=? AND asset_type=?)",
                args(flashcardId, assetType, flashcardId, assetType, flashcardId, assetType, flashcardId, assetType),
                "asset_associations_sort_order", reader);
    }

    /**
     * A flashcard within a category. Unless categoryIndifferent or noCategory is set, the
     * flashcard must belong to the category (else null). With noCategory it is taken outside any
     * category (id 0), as quiz groupings and learning modules hold it.
     */
    @Nullable
    public static FlashcardAsset loadFlashcard(@NonNull Context context, int flashcardId, int categoryId, boolean joinState, boolean joinAssetTray,
                                               boolean categoryIndifferent, boolean noCategory) {
        ContentResolver resolver = context.getContentResolver();
        // By default the flashcard must be associated with the category through
        // product_associations, which adds a second ? for the category id; either flag skips that
        // check.
        String selection = "flashcards.id=?";
        String[] selectionArgs = args(flashcardId);
        if (!categoryIndifferent && !noCategory) {
            selection += " AND flashcards.id IN (SELECT asset_id FROM product_associations WHERE asset_type='Flashcard' AND category_id=?)";
            selectionArgs = args(flashcardId, categoryId);
        }
        // The leading DISTINCT column collapses repeated identical rows into one flashcard.
        FlashcardAsset flashcard = queryFirst(resolver, DatabaseContract.Flashcards.CONTENT_URI,
                ArrayUtils.add(FlashcardAsset.PROJECTION, 0, "DISTINCT flashcards.id AS id"), selection, selectionArgs, null, FlashcardAsset::new);
        if (flashcard != null) {
            // Example: categoryIndifferent with category 12 keeps 12, so the state is read in
            // category 12 without a membership check; noCategory sets 0 whatever category was
            // passed.
            flashcard.setCategoryId(noCategory ? 0 : categoryId);
            loadFlashcardDetails(resolver, flashcard, joinState, joinAssetTray);
        }
        return flashcard;
    }

    /**
     * As above, for a flashcard opened from a destination: a user quiz takes it regardless of
     * category, a quiz grouping outside any category.
     */
    @Nullable
    public static FlashcardAsset loadFlashcard(@NonNull Context context, @Nullable String destination, int flashcardId, int categoryId,
                                               boolean joinState, boolean joinAssetTray) {
        // When neither test holds, the category membership check applies.
        return loadFlashcard(context, flashcardId, categoryId, joinState, joinAssetTray, NavigationDestination.isUserQuiz(destination),
                NavigationDestination.isQuizGrouping(destination));
    }

    /**
     * The flashcards of a category in order, with their states when joinState is set.
     */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcards(@NonNull Context context, int categoryId, boolean joinState) {
        ContentResolver resolver = context.getContentResolver();
        // Joined through product associations, so each row carries the category id, which becomes
        // the flashcard's category before its details are loaded.
        ArrayList<FlashcardAsset> flashcards = query(resolver, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                ArrayUtils.addAll(FlashcardAsset.PROJECTION, "categories.id AS category_id"), "categories.id=?", args(categoryId),
                "product_associations.sort_order", FlashcardAsset::new);
        for (FlashcardAsset flashcard : flashcards) {
            // Details, and with joinState the state, are loaded per flashcard, so each card costs
            // several more queries.
            loadFlashcardDetails(resolver, flashcard, joinState, false);
        }
        return flashcards;
    }

    /**
     * The flashcards of the published categories of a category type that the user has not
     * answered yet, category by category in order, with their states.
     */
    @NonNull
    public static ArrayList<FlashcardAsset> loadUnansweredFlashcardsOfCategoryType(@NonNull Context context, int categoryTypeId) {
        ContentResolver resolver = context.getContentResolver();
        // A flashcard in two categories of the type appears once for each, with that category's
        // state.
        ArrayList<FlashcardAsset> flashcards = query(resolver, DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS,
                ArrayUtils.addAll(FlashcardAsset.PROJECTION, "categories.id AS category_id"), "categories.category_type_id=? AND categories.published=1",
                args(categoryTypeId), "categories.sort_order, product_associations.sort_order", FlashcardAsset::new);
        for (FlashcardAsset flashcard : flashcards) {
            loadFlashcardDetails(resolver, flashcard, true, false);
        }
        // Kept are flashcards whose state has no correct value recorded; every flashcard here was
        // given a state above, so the test rests on that value.
        flashcards.removeIf(flashcard -> flashcard.getFlashcardState() != null && flashcard.getFlashcardState().getCorrect() != null);
        return flashcards;
    }

    /**
     * The flashcards the start widget offers next: those of the grouping (of the category when no
     * grouping is given) not yet answered in the category, in order.
     */
    @NonNull
    public static ArrayList<FlashcardAsset> loadFlashcardsForStartWidget(@NonNull Context context, int groupingId, int categoryId) {
        ArrayList<FlashcardAsset> flashcards;
        if (groupingId > 0) {
            // Grouping flashcards arrive with their category-0 details; the loop loads their
            // details again under the category, so the state tested below is the category's.
            flashcards = loadQuizGroupingFlashcards(context, groupingId);
            for (FlashcardAsset flashcard : flashcards) {
                flashcard.setCategoryId(categoryId);
                loadFlashcardDetails(context.getContentResolver(), flashcard, true, false);
            }
        } else {
            flashcards = loadFlashcards(context, categoryId, true);
        }
        // Only flashcards whose status is 0 are kept; a null state would also be kept, though both
        // loads above always set one.
        flashcards.removeIf(flashcard -> flashcard.getFlashcardState() != null && flashcard.getFlashcardState().getFlashcardStatusId() != 0);
        return flashcards;
    }

    // ------------------------------------------------------------------------------------------------------
    // User Quizzes
    // ------------------------------------------------------------------------------------------------------

    @Nullable
    public static UserQuizAsset loadUserQuiz(@NonNull ContentResolver resolver, int id) {
        return queryFirst(resolver, DatabaseContract.UserQuizzes.CONTENT_URI, UserQuizAsset.PROJECTION, "user_quizzes.id=?", args(id), null,
                UserQuizAsset::new);
    }

    /**
     * A user quiz with its flashcards in the quiz's order, each with its state in the quiz's
     * category when joinState is set.
     */
    @Nullable
    public static UserQuizAsset loadUserQuizWithFlashcards(@NonNull Context context, int id, boolean joinState) {
        UserQuizAsset userQuiz = loadUserQuiz(context.getContentResolver(), id);
        if (userQuiz != null) {
            ArrayList<FlashcardAsset> flashcards = new ArrayList<>();
            // Flashcards are loaded one by one in the quiz's id order, without a membership check
            // but with the quiz's category for the state; ids that no longer load are skipped, and
            // a repeated id appears twice.
            for (int flashcardId : userQuiz.getFlashcardIds()) {
                FlashcardAsset flashcard = loadFlashcard(context, flashcardId, userQuiz.getCategoryId(), joinState, false, true, false);
                if (flashcard != null) {
                    flashcards.add(flashcard);
                }
            }
            userQuiz.setFlashcardAssets(flashcards);
        }
        return userQuiz;
    }

    /**
     * The user's quizzes with their categories' states, newest first when asked, else oldest first.
     */
    @NonNull
    public static ArrayList<UserQuizAsset> loadUserQuizzesWithStates(@NonNull Context context, boolean newestFirst) {
        // No selection: every quiz in the table is returned, sorted by creation time.
        return query(context.getContentResolver(), DatabaseContract.UserQuizzes.CONTENT_URI, UserQuizAsset.PROJECTION, null, null,
                "user_quizzes.created_at " + (newestFirst ? "DESC" : "ASC"), UserQuizAsset::new);
    }

    // ------------------------------------------------------------------------------------------------------
    // Checklists
    // ------------------------------------------------------------------------------------------------------

    /**
     * A checklist with its state (null when the user has none) and its items in order, each with
     * its navigation item.
     */
    @Nullable
    public static ChecklistAsset loadChecklist(@NonNull Context context, int id) {
        ChecklistAsset checklist = queryFirst(context.getContentResolver(), DatabaseContract.Checklists.CONTENT_URI, ChecklistAsset.PROJECTION_WITH_STATE,
                "checklists.id=?", args(id), null, ChecklistAsset::new);
        if (checklist != null) {
            // Items are loaded only when the checklist exists, from a second query in item sort
            // order.
            checklist.setChecklistItems(query(context.getContentResolver(), DatabaseContract.ChecklistItems.CONTENT_URI, ChecklistItemAsset.PROJECTION,
                    "checklist_items.checklist_id=?", args(id), "checklist_items.sort_order", ChecklistItemAsset::new));
        }
        return checklist;
    }

    // ------------------------------------------------------------------------------------------------------
    // Purchase Orders
    // ------------------------------------------------------------------------------------------------------

    private static String[] purchaseOrderProjection(boolean withReceipt) {
        // Drops the first column of the order projection and puts "DISTINCT purchase_orders.id" in
        // its place, making the select distinct. Example: {a, b, c} becomes {DISTINCT
        // purchase_orders.id, b, c}.
        String[] projection = ArrayUtils.add(ArrayUtils.remove(PurchaseOrderAsset.PROJECTION, 0), 0, "DISTINCT purchase_orders.id");
        // Receipt columns are added only on request; the receipt id is aliased receipt_id so it
        // does not clash with the order's id.
        return withReceipt ? ArrayUtils.addAll(projection, "purchase_receipts.id AS receipt_id", "purchase_receipts.purchase_order_id",
                "purchase_receipts.user_id", "purchase_receipts.purchased_at", "purchase_receipts.expires_at", "purchase_receipts.trial") : projection;
    }

    private static PurchaseOrderAsset readOwnedPurchaseOrder(Cursor cursor) {
        PurchaseOrderAsset purchaseOrder = new PurchaseOrderAsset(cursor);
        // Used only with purchaseOrderProjection(true), the projection that has a receipt_id
        // column; a row with no receipt has it null and the order comes back without one.
        if (!cursor.isNull(cursor.getColumnIndex("receipt_id"))) {
            PurchaseReceiptAsset receipt = new PurchaseReceiptAsset(cursor);
            // The receipt's id is set from the alias, since the plain id column belongs to the
            // order.
            receipt.setId(cursor.getInt(cursor.getColumnIndex("receipt_id")));
            purchaseOrder.setPurchaseReceipt(receipt);
        }
        return purchaseOrder;
    }

    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrder(@NonNull ContentResolver resolver, int id) {
        // The plain projection, so no receipt is attached.
        return queryFirst(resolver, DatabaseContract.PurchaseOrders.CONTENT_URI, purchaseOrderProjection(false), "purchase_orders.id=?", args(id),
                null, PurchaseOrderAsset::new);
    }

    /**
     * The free order owned by every user (the highest level when several).
     */
    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrderFree(@NonNull ContentResolver resolver) {
        // Sorted by level descending, so queryFirst returns the highest-level free order.
        return queryFirst(resolver, DatabaseContract.PurchaseOrders.CONTENT_URI, purchaseOrderProjection(false), "purchase_orders.is_free=1",
                null, "purchase_orders.level DESC", PurchaseOrderAsset::new);
    }

    /**
     * The orders of a type shown on mobile, by level.
     */
    @NonNull
    public static ArrayList<PurchaseOrderAsset> loadAllPurchaseOrders(@NonNull ContentResolver resolver, @NonNull String typeName) {
        return query(resolver, DatabaseContract.PurchaseOrders.CONTENT_URI, purchaseOrderProjection(false),
                "purchase_order_types.name=? AND purchase_orders.show_on_mobile=1", args(typeName), "purchase_orders.level", PurchaseOrderAsset::new);
    }

    /**
     * The paid orders shown on mobile that a user can buy as a plan (add-ons and extensions left
     * out), by level.
     */
    @NonNull
    static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersForSale(@NonNull ContentResolver resolver) {
        // IFNULL turns a missing type name into an empty string, so orders without a type pass the
        // NOT IN test instead of being dropped by a NULL comparison.
        return query(resolver, DatabaseContract.PurchaseOrders.CONTENT_URI, purchaseOrderProjection(false),
                "purchase_orders.show_on_mobile=1 AND purchase_orders.is_free=0 AND IFNULL(purchase_order_types.name,'') NOT IN ('Add On','Extension')",
                null, "purchase_orders.level", PurchaseOrderAsset::new);
    }

    /**
     * The orders of a type the upgrade screen offers: those for sale above the level the user
     * owns of that type.
     */
    @NonNull
    public static ArrayList<PurchaseOrderAsset> loadPurchaseOrdersUpgradeScreen(@NonNull ContentResolver resolver, @NonNull String typeName) {
        // The level owned is taken over any user in the store, as no user is passed.
        PurchaseOrderAsset owned = loadPurchaseOrderHighestOwned(resolver, null, typeName);
        // Example: owned level 2 offers levels 3 and up; nothing owned binds -1, so every level
        // from 0 up is offered.
        return query(resolver, DatabaseContract.PurchaseOrders.CONTENT_URI, purchaseOrderProjection(false),
                "purchase_order_types.name=? AND purchase_orders.show_on_mobile=1 AND purchase_orders.is_free=0 AND purchase_orders.level>?",
                args(typeName, owned != null ? owned.getLevel() : -1), "purchase_orders.level", PurchaseOrderAsset::new);
    }

    /**
     * The highest-level order of a type that the user (any user in the store when null) owns now
     * through a receipt that is not a trial.
     */
    @Nullable
    public static PurchaseOrderAsset loadPurchaseOrderHighestOwned(@NonNull ContentResolver resolver, @Nullable UserAsset user, @Nullable String typeName) {
        // Flags: no free orders, no trials, only unexpired receipts, any mobile visibility,
        // highest level first; the head of that list is the answer.
        List<PurchaseOrderAsset> owned = loadPurchaseOrdersOwned(resolver, user, typeName, false, false, false, false, true);
        return owned.isEmpty() ? null : owned.get(0);
    }

    /**
     * The orders the user (any user in the store when null) holds a receipt for, each with its
     * receipt, of one type when typeName is given. Trial receipts count only with includeTrials and
     * expired receipts only with includeExpired (a receipt with no expiry, or 0, never expires);
     * includeFree adds the free orders everyone owns; onlyShowOnMobile keeps the orders shown on
     * mobile. Ordered by level, highest first when asked, then latest expiry first.
     */
    @NonNull
    public static List<PurchaseOrderAsset> loadPurchaseOrdersOwned(@NonNull ContentResolver resolver, @Nullable UserAsset user, @Nullable String typeName,
                                                                   boolean includeFree, boolean includeTrials, boolean includeExpired,
                                                                   boolean onlyShowOnMobile, boolean highestFirst) {
        ArrayList<String> selectionArgs = new ArrayList<>();
        // Receipt tests gather in one clause, and their ? values go into selectionArgs in the same
        // order as the marks: user id, then the current time, then the type name below.
        StringBuilder receipt = new StringBuilder("purchase_receipts.id IS NOT NULL");
        if (user != null) {
            receipt.append(" AND purchase_receipts.user_id=?");
            selectionArgs.add(String.valueOf(user.getId()));
        }
        if (!includeTrials) {
            receipt.append(" AND purchase_receipts.trial=0");
        }
        if (!includeExpired) {
            // The expiry is compared with the current time in milliseconds; a null or zero expiry
            // passes.
            receipt.append(" AND (purchase_receipts.expires_at IS NULL OR purchase_receipts.expires_at=0 OR purchase_receipts.expires_at>?)");
            selectionArgs.add(String.valueOf(System.currentTimeMillis()));
        }
        // Example with a user, no trials, no expired and includeFree: "((purchase_receipts.id IS
        // NOT NULL AND purchase_receipts.user_id=? AND purchase_receipts.trial=0 AND (...)) OR
        // purchase_orders.is_free=1)". The outer brackets keep the free alternative under the type
        // and mobile tests added after.
        StringBuilder selection = new StringBuilder("((").append(receipt).append(")");
        selection.append(includeFree ? " OR purchase_orders.is_free=1)" : ")");
        if (typeName != null) {
            selection.append(" AND purchase_order_types.name=?");
            selectionArgs.add(typeName);
        }
        if (onlyShowOnMobile) {
            selection.append(" AND purchase_orders.show_on_mobile=1");
        }
        // NULLIF and IFNULL turn a null or zero expiry into Long.MAX_VALUE, so never-expiring
        // receipts sort ahead of dated ones within a level: expiries 1000, 0 and 5000 order as 0,
        // 5000, 1000.
        ArrayList<PurchaseOrderAsset> owned = query(resolver, DatabaseContract.PurchaseOrders.CONTENT_URI, purchaseOrderProjection(true),
                selection.toString(), selectionArgs.toArray(new String[0]),
                "purchase_orders.level " + (highestFirst ? "DESC" : "ASC") + ", IFNULL(NULLIF(purchase_receipts.expires_at,0)," + Long.MAX_VALUE + ") DESC",
                AssetHelper::readOwnedPurchaseOrder);
        // A free order may also carry a receipt row that the conditions left out: keep one row per order.
        HashSet<Integer> seen = new HashSet<>();
        // Keeps the first row of each order id, which by the sort above carries its
        // latest-expiring receipt.
        owned.removeIf(purchaseOrder -> !seen.add(purchaseOrder.getId()));
        return owned;
    }

    // ------------------------------------------------------------------------------------------------------
    // Catalog
    // ------------------------------------------------------------------------------------------------------

    /**
     * A catalog page for the user, with its marquees and reviews when withChildren is set.
     */
    @Nullable
    public static CatalogPageAsset loadCatalogPageAsset(@NonNull Context context, int catalogPageId, int userId, boolean withChildren) {
        CatalogPageAsset page = queryFirst(context.getContentResolver(), DatabaseContract.CatalogPages.CONTENT_URI, CatalogPageAsset.getProjection(userId),
                "catalog_pages.id=?", args(catalogPageId), null, CatalogPageAsset::new);
        // Marquees and reviews come from two more queries, only when the page exists and
        // withChildren is set.
        if (page != null && withChildren) {
            page.setMarqueeAssets(query(context.getContentResolver(), DatabaseContract.CatalogPageMarquees.CONTENT_URI, CatalogPageMarqueeAsset.PROJECTION,
                    "catalog_page_marquees.catalog_page_id=?", args(catalogPageId), "catalog_page_marquees.sort_order", CatalogPageMarqueeAsset::new));
            page.setReviewAssets(query(context.getContentResolver(), DatabaseContract.CatalogPageReviews.CONTENT_URI, null,
                    "catalog_page_id=?", args(catalogPageId), "sort_order", CatalogPageReviewAsset::new));
        }
        return page;
    }

    @Nullable
    public static CatalogPageAsset loadCatalogPageAssetByPurchaseOrder(@NonNull Context context, int purchaseOrderId, int userId) {
        // With several pages for the order, the first one returned is used.
        return queryFirst(context.getContentResolver(), DatabaseContract.CatalogPages.CONTENT_URI, CatalogPageAsset.getProjection(userId),
                "catalog_pages.purchase_order_id=?", args(purchaseOrderId), null, CatalogPageAsset::new);
    }

    /**
     * The visible pages of the add-ons of an order (whose purchase order's parent is that order)
     * that the user has not bought, in section order.
     */
    @NonNull
    public static List<CatalogPageAsset> loadCatalogPageRecommendedAssets(@NonNull Context context, int catalogId, int userId) {
        // Only visible pages whose purchase order has catalogId as parent, sorted by section and
        // then by the page's place within its section.
        ArrayList<CatalogPageAsset> pages = query(context.getContentResolver(), DatabaseContract.CatalogPages.CONTENT_URI,
                CatalogPageAsset.getProjection(userId), "purchase_orders.parent_id=? AND catalog_pages.visibility=1", args(catalogId),
                "catalog_sections.sort_order, catalog_pages_catalog_sections.sort_order", CatalogPageAsset::new);
        // One timestamp is taken and passed to every isCatalogPurchased check, so all pages are
        // judged at the same moment.
        long now = System.currentTimeMillis();
        pages.removeIf(page -> CatalogHelper.isCatalogPurchased(page, now));
        return pages;
    }
}
