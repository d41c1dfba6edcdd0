/*
 * Stores app data in one SQLite database and serves it through content URIs whose first path
 * segment names the table. Queries may swap that table for a joined FROM clause from QUERY_TABLES,
 * chosen from the first two path segments. Inserts, updates and deletes always act on the single
 * named table, set the dirty and deleted flags of state tables, and then notify observers of the
 * table's base URI. The SQLiteOpenHelper is built in onCreate and opens the database lazily, so
 * any later call may be the first to open it. applyBatch wraps these same write methods in one
 * transaction.
 */
package com.qualadex.android.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The local store. Every table has a local "_id"; synced assets also have the server "id",
 * which is unique, so an insert replaces the row with the same id (sync inserts are upserts).
 * State tables are unique on what they describe (e.g. a flashcard in a category) and carry
 * "dirty" (a local change not yet uploaded) and "deleted": a local delete of a state only marks
 * it deleted and dirty, so the removal can be uploaded; a delete from the sync adapter removes
 * the row.
 */
public class DatabaseProvider extends ContentProvider {

    // ------------------------------------------------------------------------------------------------------
    // Schema
    // ------------------------------------------------------------------------------------------------------

    static final String DATABASE_NAME = "qualadex.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade instead of onCreate on existing installs,
     * and onUpgrade as written runs no SQL, so edits to TABLES would reach only fresh databases.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * With id UNIQUE and inserts using CONFLICT_REPLACE, a second row with the same server id
     * deletes the first and is stored under a new _id. Rows with a null id never conflict, because
     * SQLite treats each NULL as distinct in a UNIQUE column.
     */
    private static final String ASSET = "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, ";
    /**
     * Here id is not unique; each state table declares its own UNIQUE key in TABLES, and that key
     * decides which row an insert replaces. deleted and dirty start at 0.
     */
    private static final String STATE = "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, mobile_created_at INTEGER DEFAULT 0, "
            + "deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, ";

    /**
     * Table name to its columns after the common ones.
     */
    private static final String[][] TABLES = {
            {"app", ASSET + "product_name TEXT, purchase_order_type_name TEXT"},
            {"answers", ASSET + "flashcard_id INTEGER, content TEXT, correct INTEGER, correct_order INTEGER, rationale TEXT, matrix_grid_correct TEXT, sort_order INTEGER"},
            {"app_dashboards", ASSET + "name TEXT, hidden_show_on_purchase INTEGER, is_home INTEGER"},
            {"asset_associations", ASSET + "flashcard_id INTEGER, asset_type TEXT, asset_id INTEGER, context TEXT, display_type TEXT, sort_order INTEGER"},
            {"attachments", ASSET + "name TEXT, description TEXT, content_source_id INTEGER, difficulty_lower_bound_label TEXT, content_content_type TEXT, content_meta TEXT, url TEXT, small_content_url TEXT, "
                    + "large_content_url TEXT, small_preserved_ratio_url TEXT, large_custom_preview_url TEXT, duration INTEGER"},
            {"cards", ASSET + "deck_id INTEGER, sort_order INTEGER, title TEXT, description TEXT, asset_type TEXT, asset_id INTEGER, "
                    + "featured_image_id INTEGER, config TEXT"},
            {"catalog_page_marquees", ASSET + "icon_id INTEGER, description TEXT, image_id INTEGER, catalog_page_id INTEGER, sort_order INTEGER, title TEXT"},
            {"catalog_page_reviews", ASSET + "review_date TEXT, title TEXT, review_text TEXT, by_line TEXT, catalog_page_id INTEGER, sort_order INTEGER"},
            {"catalog_pages", ASSET + "icon_id INTEGER, purchase_order_id INTEGER, title TEXT, description TEXT, short_description TEXT, rating REAL, "
                    + "purchase_enabled INTEGER, questionnaire_id INTEGER, hero_image_id INTEGER, add_icon_id INTEGER, add_title TEXT, "
                    + "add_description TEXT, add_affirmative_button_text TEXT, add_negative_button_text TEXT, remove_icon_id INTEGER, "
                    + "remove_title TEXT, remove_description TEXT, remove_affirmative_button_text TEXT, remove_negative_button_text TEXT, "
                    + "visibility INTEGER, enable_button_prefix TEXT, enable_button_text TEXT, disable_button_text TEXT, rate_limit_title TEXT, "
                    + "rate_limit_subtitle TEXT, rate_limit_affirmative_button_text TEXT, rate_limit_negative_button_text TEXT"},
            {"catalog_pages_catalog_sections", ASSET + "catalog_section_id INTEGER, catalog_page_id INTEGER, sort_order INTEGER"},
            {"catalog_sections", ASSET + "title TEXT, sort_order INTEGER"},
            {"categories", ASSET + "name TEXT, description TEXT, parent_category_id INTEGER DEFAULT 0, category_type_id INTEGER, published INTEGER, sort_order INTEGER"},
            {"category_statuses", ASSET + "name TEXT"},
            {"category_types", ASSET + "name TEXT, sort_order INTEGER"},
            {"checklist_items", ASSET + "checklist_id INTEGER, display_name TEXT, action TEXT, value INTEGER, navigation_item_id INTEGER, "
                    + "sort_order INTEGER, created_at INTEGER, updated_at INTEGER"},
            {"checklists", ASSET + "context TEXT, display_name TEXT, classification_id INTEGER, created_at INTEGER, updated_at INTEGER"},
            {"content_sources", ASSET + "name TEXT, description TEXT, url TEXT, attachment_id INTEGER"},
            {"dashboard_widgets", ASSET + "app_dashboard_id INTEGER, name TEXT, widget_type TEXT, config TEXT, sort_order INTEGER"},
            {"decks", ASSET + "title TEXT, description TEXT, content_source_id INTEGER, difficulty_lower_bound_label TEXT, deck_type TEXT, attachment_id INTEGER, dashboard_widget_id INTEGER, sort_order INTEGER"},
            {"flashcard_statuses", ASSET + "name TEXT"},
            {"flashcards", ASSET + "question TEXT, question_type TEXT, rationale TEXT, key_takeaway TEXT, exam_tip TEXT, blank_text_columns INTEGER, "
                    + "column_headers TEXT, exhibit_button_text TEXT, scenario_topic_id INTEGER, sort_order INTEGER"},
            {"grouping_items", ASSET + "grouping_id INTEGER, asset_type TEXT, asset_id INTEGER, sort_order INTEGER"},
            {"groupings", ASSET + "name TEXT, description TEXT, grouping_type TEXT, parent_id INTEGER DEFAULT 0, category_type_id INTEGER, "
                    + "completion_time INTEGER, sort_order INTEGER"},
            {"hotspots", ASSET + "flashcard_id INTEGER, attachment_id INTEGER, x1 INTEGER, y1 INTEGER, x2 INTEGER, y2 INTEGER, width INTEGER"},
            {"learning_module_items", ASSET + "learning_module_id INTEGER, asset_type TEXT, asset_id INTEGER, sort_order INTEGER"},
            {"learning_modules", ASSET + "title TEXT, description TEXT, completion_time INTEGER"},
            {"navigation_groups", ASSET + "name TEXT"},
            {"navigation_items", ASSET + "navigation_group_id INTEGER, name TEXT, resource_id INTEGER, navigation_destination TEXT, sort_order INTEGER, "
                    + "navigation_icon_id INTEGER, active_navigation_icon_id INTEGER"},
            {"product_associations", ASSET + "category_id INTEGER, asset_type TEXT, asset_id INTEGER, sort_order INTEGER"},
            {"product_vars", ASSET + "name TEXT, value TEXT"},
            {"purchase_order_associations", ASSET + "purchase_order_id INTEGER, asset_type TEXT, asset_id INTEGER, name TEXT"},
            {"purchase_order_types", ASSET + "name TEXT"},
            {"purchase_orders", ASSET + "name TEXT, description TEXT, purchase_order_type_id INTEGER, show_on_mobile INTEGER, is_free INTEGER, "
                    + "parent_id INTEGER DEFAULT 0, level INTEGER DEFAULT 0"},
            {"purchase_receipts", ASSET + "purchase_order_id INTEGER, user_id INTEGER, purchased_at INTEGER, expires_at INTEGER, trial INTEGER DEFAULT 0"},
            {"tags", ASSET + "name TEXT"},
            {"todo_list_items", ASSET + "dashboard_widget_id INTEGER, display_name TEXT, action TEXT, todo_item_type TEXT, resource_id INTEGER, sort_order INTEGER"},
            {"topics", ASSET + "title TEXT, description TEXT, content_source_id INTEGER, difficulty_lower_bound_label TEXT, topic_type TEXT, content TEXT, attachment_id INTEGER"},
            {"user", ASSET + "email TEXT, first_name TEXT, authentication_token TEXT, facebook_authentication_token TEXT, "
                    + "google_authentication_token TEXT, classification TEXT, classification_id INTEGER, previewer INTEGER"},
            {"user_profile_configurations", ASSET + "name TEXT, user_profile_column_name TEXT"},
            {"user_quizzes", ASSET + "quiz_name TEXT, category_id INTEGER, review_after_finish INTEGER, flashcard_ids TEXT, created_at INTEGER"},
            // States.
            {"attachment_states", STATE + "attachment_id INTEGER UNIQUE, elapsed_seconds INTEGER, current_timestamp INTEGER"},
            {"bookmarks", STATE + "bookmarkable_id INTEGER, bookmarkable_type TEXT, context_id INTEGER, context_type TEXT, "
                    + "UNIQUE(bookmarkable_id, bookmarkable_type, context_id, context_type)"},
            {"category_states", STATE + "category_id INTEGER UNIQUE, category_status_id INTEGER, longest_streak INTEGER, streak INTEGER, "
                    + "number INTEGER, right_limit_index INTEGER"},
            {"checklist_states", STATE + "checklist_id INTEGER UNIQUE, completed_checklist_item_ids TEXT, completed INTEGER, "
                    + "created_at INTEGER, updated_at INTEGER"},
            {"flashcard_states", STATE + "flashcard_id INTEGER, category_id INTEGER, flashcard_status_id INTEGER, correct INTEGER, "
                    + "time_in_seconds INTEGER DEFAULT 0, answered_at INTEGER, raw_answer_data TEXT, UNIQUE(flashcard_id, category_id)"},
            {"possibility_of_passing_states", STATE + "user_id INTEGER UNIQUE, possibility_of_passing INTEGER, calculated_at INTEGER, "
                    + "questions_answered INTEGER, questions_considered INTEGER, next_adjustment INTEGER, segments TEXT"},
            {"questions_answered_counts", STATE + "date TEXT UNIQUE, count INTEGER"},
            {"rating_states", STATE + "rateable_id INTEGER, rateable_type TEXT, kind TEXT, rating INTEGER, UNIQUE(rateable_id, rateable_type, kind)"},
            {"todo_list_item_states", STATE + "todo_list_item_id INTEGER UNIQUE, completed INTEGER"},
            {"user_profile_states", STATE + "column_name TEXT UNIQUE, value TEXT"},
            {"user_states", STATE + "user_id INTEGER UNIQUE, longest_streak INTEGER, study_goal INTEGER"},
    };

    /**
     * The tables whose rows are user states (see the class comment).
     */
    private static final Set<String> STATE_TABLES = new HashSet<>(Arrays.asList("attachment_states", "bookmarks",
            "category_states", "checklist_states", "flashcard_states", "possibility_of_passing_states", "questions_answered_counts",
            "rating_states", "todo_list_item_states", "user_profile_states", "user_states"));

    /**
     * The FROM clause of a query, where it joins more than its own table. The projections of the
     * models read the joined columns by their table-qualified names.
     */
    private static final Map<String, String> QUERY_TABLES = new HashMap<>();

    static {
        // The deleted=0 test sits in the ON clause, so an attachment whose state is soft-deleted
        // still appears, with null state columns, rather than being dropped.
        QUERY_TABLES.put("attachments", "attachments"
                + " LEFT OUTER JOIN attachment_states ON attachment_states.attachment_id=attachments.id AND attachment_states.deleted=0");
        QUERY_TABLES.put("categories", "categories"
                + " LEFT OUTER JOIN category_states ON category_states.category_id=categories.id AND category_states.deleted=0");
        // Joins through the quiz's own category_id, giving each quiz its category's current state.
        QUERY_TABLES.put("user_quizzes", "user_quizzes"
                + " LEFT OUTER JOIN category_states ON category_states.category_id=user_quizzes.category_id AND category_states.deleted=0");
        // purchase_receipts is not limited to one row, so an order with two receipts yields two
        // rows and one with none yields one row with null receipt columns.
        QUERY_TABLES.put("purchase_orders", "purchase_orders"
                + " LEFT OUTER JOIN purchase_order_types ON purchase_order_types.id=purchase_orders.purchase_order_type_id"
                + " LEFT OUTER JOIN purchase_receipts ON purchase_receipts.purchase_order_id=purchase_orders.id");
        // The bookmarkable_type test in each ON clause means a Topic bookmark gets null attachment
        // columns and an Attachment bookmark gets null topic columns.
        QUERY_TABLES.put("bookmarks", "bookmarks"
                + " LEFT OUTER JOIN attachments ON bookmarks.bookmarkable_type='Attachment' AND bookmarks.bookmarkable_id=attachments.id"
                + " LEFT OUTER JOIN attachment_states ON attachment_states.attachment_id=attachments.id"
                + " LEFT OUTER JOIN topics ON bookmarks.bookmarkable_type='Topic' AND bookmarks.bookmarkable_id=topics.id");
        // decks is the card's own deck; the deck a "Deck" card points at is asset_decks.
        QUERY_TABLES.put("cards", "cards"
                + " LEFT OUTER JOIN decks ON cards.deck_id=decks.id"
                + " LEFT OUTER JOIN attachments ON cards.asset_type='Attachment' AND cards.asset_id=attachments.id"
                + " LEFT OUTER JOIN attachment_states ON attachment_states.attachment_id=attachments.id"
                + " LEFT OUTER JOIN topics ON cards.asset_type='Topic' AND cards.asset_id=topics.id"
                + " LEFT OUTER JOIN decks AS asset_decks ON cards.asset_type='Deck' AND cards.asset_id=asset_decks.id"
                + " LEFT OUTER JOIN groupings ON cards.asset_type='Grouping' AND cards.asset_id=groupings.id"
                + " LEFT OUTER JOIN learning_modules ON cards.asset_type='LearningModule' AND cards.asset_id=learning_modules.id"
                + " LEFT OUTER JOIN categories ON cards.asset_type='Category' AND cards.asset_id=categories.id");
        // A page in N sections yields N rows; a page in no section yields one row with null
        // section columns.
        QUERY_TABLES.put("catalog_pages", "catalog_pages"
                + " LEFT OUTER JOIN catalog_pages_catalog_sections ON catalog_pages_catalog_sections.catalog_page_id=catalog_pages.id"
                + " LEFT OUTER JOIN catalog_sections ON catalog_sections.id=catalog_pages_catalog_sections.catalog_section_id"
                + " LEFT OUTER JOIN purchase_orders ON purchase_orders.id=catalog_pages.purchase_order_id");
        // Same soft-delete handling as attachments: a checklist with a deleted state keeps its row
        // with null state columns.
        QUERY_TABLES.put("checklists", "checklists"
                + " LEFT OUTER JOIN checklist_states ON checklist_states.checklist_id=checklists.id AND checklist_states.deleted=0");
        // Brings in the navigation item that a checklist item points at, or nulls when
        // navigation_item_id matches none.
        QUERY_TABLES.put("checklist_items", "checklist_items"
                + " LEFT OUTER JOIN navigation_items ON checklist_items.navigation_item_id=navigation_items.id");
        // One row per category association of the flashcard. A flashcard in categories 3 and 7
        // comes back twice, each with the state for that category; one with no association comes
        // back once, with null category and state columns.
        QUERY_TABLES.put("flashcards", "flashcards"
                + " LEFT OUTER JOIN product_associations ON product_associations.asset_type='Flashcard' AND product_associations.asset_id=flashcards.id"
                + " LEFT OUTER JOIN categories ON categories.id=product_associations.category_id"
                + " LEFT OUTER JOIN flashcard_states ON flashcard_states.flashcard_id=flashcards.id AND flashcard_states.category_id=categories.id"
                + " AND flashcard_states.deleted=0");
        // Shared start of the typed association views. The asset_type test each view appends lands
        // in this ON clause, and the inner joins drop categories without a matching association.
        String productAssociations = "categories INNER JOIN product_associations ON product_associations.category_id=categories.id";
        // The state join also matches on category, so the same flashcard shown under two
        // categories carries each category's own state.
        QUERY_TABLES.put("product_associations/flashcards", productAssociations
                + " AND product_associations.asset_type='Flashcard' INNER JOIN flashcards ON flashcards.id=product_associations.asset_id"
                + " LEFT OUTER JOIN flashcard_states ON flashcard_states.flashcard_id=flashcards.id AND flashcard_states.category_id=categories.id"
                + " AND flashcard_states.deleted=0");
        // Inner joins, so an association whose topic row has not been synced yet is left out.
        QUERY_TABLES.put("product_associations/topics", productAssociations
                + " AND product_associations.asset_type='Topic' INNER JOIN topics ON topics.id=product_associations.asset_id");
        // Same shape as the topics view, filtered to asset_type 'Attachment'.
        QUERY_TABLES.put("product_associations/attachments", productAssociations
                + " AND product_associations.asset_type='Attachment' INNER JOIN attachments ON attachments.id=product_associations.asset_id");
        // Same shape, filtered to asset_type 'LearningModule'.
        QUERY_TABLES.put("product_associations/learning_modules", productAssociations
                + " AND product_associations.asset_type='LearningModule' INNER JOIN learning_modules ON learning_modules.id=product_associations.asset_id");
    }

    /**
     * Every path must start with one of these names, or getTable throws; QUERY_TABLES keys with a
     * slash are reached only through getPath in query.
     */
    private static final Set<String> TABLE_NAMES = new HashSet<>();

    static {
        // Static initializers run in textual order, so TABLES is already filled when this loop
        // runs.
        for (String[] table : TABLES) {
            TABLE_NAMES.add(table[0]);
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private DatabaseHelper mDatabaseHelper;

    /**
     * Creates the schema from TABLES on first open; it holds no state beyond what SQLiteOpenHelper
     * keeps.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // A null cursor factory gives the default SQLiteCursor.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The tables declare no foreign keys, so the order of TABLES does not affect creation.
            for (String[] table : TABLES) {
                // table[1] already holds the common columns followed by the table's own ones, so
                // it forms the whole column list.
                db.execSQL("CREATE TABLE " + table[0] + " (" + table[1] + ")");
            }
        }

        /**
         * Only reached when DATABASE_VERSION rises above the version stored in the database file.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // One schema version so far.
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper does not open the file here; the first query or write opens it and runs
        // onCreate if needed.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Picks the FROM clause, runs the query, and ties the cursor to the base URI of its first path
     * segment so later writes to that table refresh it.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Two segments, so the typed product_associations URIs can be told apart from the plain
        // table.
        String path = getPath(uri);
        // A path not in QUERY_TABLES falls back to the bare table. For example, categories/5 is
        // not a key, so it reads categories alone, without the category_states join, and the 5 is
        // not used as a filter.
        String tables = QUERY_TABLES.containsKey(path) ? QUERY_TABLES.get(path) : getTable(uri);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tables);
        // The "limit" query parameter becomes the LIMIT clause; when it is absent, null is passed
        // and no limit applies. There is no GROUP BY or HAVING.
        Cursor cursor = queryBuilder.query(mDatabaseHelper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder, uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), getBaseUri(uri));
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Always a directory type, even for a URI that ends in a row id.
        return "vnd.android.cursor.dir/vnd." + DatabaseContract.AUTHORITY + "." + getTable(uri);
    }

    /**
     * Upserts one row and returns its URI built from the base table URI and the new _id, or null
     * when SQLite reports failure.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        String table = getTable(uri);
        // Works on a copy, so adding dirty does not change the caller's ContentValues.
        ContentValues contentValues = values != null ? new ContentValues(values) : new ContentValues();
        if (STATE_TABLES.contains(table)) {
            // Unlike update, this overwrites any dirty value the caller passed: a sync insert
            // stores 0 and a local insert stores 1.
            contentValues.put("dirty", !DatabaseContractHelper.isCalledFromSyncAdapter(uri));
        }
        // CONFLICT_REPLACE turns the insert into an upsert: on id for asset tables, and on each
        // table's UNIQUE key for state tables.
        long rowId = mDatabaseHelper.getWritableDatabase().insertWithOnConflict(table, null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
        // Observers are notified even when the insert failed.
        notifyChange(uri);
        return rowId == -1 ? null : Uri.withAppendedPath(getBaseUri(uri), String.valueOf(rowId));
    }

    /**
     * Hard-deletes rows, except local deletes of state rows, which become an update. Either way,
     * it returns how many rows the selection matched.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        String table = getTable(uri);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count;
        // A sync adapter delete on a state table, or any delete on an asset table, removes the
        // rows outright.
        if (STATE_TABLES.contains(table) && !DatabaseContractHelper.isCalledFromSyncAdapter(uri)) {
            ContentValues contentValues = new ContentValues();
            // Booleans are stored as 1, which the joins' deleted=0 tests then exclude.
            contentValues.put("deleted", true);
            contentValues.put("dirty", true);
            count = db.update(table, contentValues, selection, selectionArgs);
        } else {
            count = db.delete(table, selection, selectionArgs);
        }
        notifyChange(uri);
        return count;
    }

    /**
     * Updates the matching rows and returns their count; for state tables it also records whether
     * the change still needs uploading.
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        String table = getTable(uri);
        // A copy, for the same reason as in insert.
        ContentValues contentValues = values != null ? new ContentValues(values) : new ContentValues();
        // A dirty value given by the caller wins over the URI. For example, an update passing
        // dirty=false through a local URI still clears the flag.
        if (STATE_TABLES.contains(table) && !contentValues.containsKey("dirty")) {
            contentValues.put("dirty", !DatabaseContractHelper.isCalledFromSyncAdapter(uri));
        }
        // Selection is applied to the single table; no joined FROM clause is used for writes.
        int count = mDatabaseHelper.getWritableDatabase().update(table, contentValues, selection, selectionArgs);
        // Notifies even when no row matched.
        notifyChange(uri);
        return count;
    }

    /**
     * Applies the operations in one transaction, so a sync batch lands whole or not at all.
     */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The operations call this provider's own insert, update and delete on the same thread,
        // and each gets the same writable database, so they all run inside this transaction.
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction
            // rolls every operation back.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Each operation has already called notifyChange as it ran, before this commit or
            // rollback.
            db.endTransaction();
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // Helper Methods
    // ------------------------------------------------------------------------------------------------------

    private static String getPath(Uri uri) {
        // Path segments are decoded and exclude the query string.
        List<String> segments = uri.getPathSegments();
        // /product_associations/flashcards gives "product_associations/flashcards", /categories
        // gives "categories", and an empty path gives "". Segments after the second are ignored.
        return segments.size() > 1 ? segments.get(0) + "/" + segments.get(1) : segments.isEmpty() ? "" : segments.get(0);
    }

    /**
     * Returns the first path segment and rejects any name not created by TABLES.
     */
    private static String getTable(Uri uri) {
        // An empty path gives "", which is not a table name and so throws.
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!TABLE_NAMES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return table;
    }

    /**
     * The table's URI without query parameters or row id, which observers register for.
     */
    private static Uri getBaseUri(Uri uri) {
        // Goes through getTable, so an unknown URI throws here as well. For example,
        // .../flashcard_states/12?caller_is_sync_adapter=true becomes .../flashcard_states.
        return Uri.withAppendedPath(DatabaseContract.BASE_CONTENT_URI, getTable(uri));
    }

    /**
     * Announces a write to every observer of the written table's base URI.
     */
    private void notifyChange(Uri uri) {
        Debug.v("uri: %s", uri);
        // Only the written table's URI is notified, so a cursor registered on another table that
        // joins this one is not told by this call.
        getContext().getContentResolver().notifyChange(getBaseUri(uri), null);
    }
}
