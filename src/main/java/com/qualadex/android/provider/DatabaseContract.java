/*
 * Builds every content URI the app uses from one authority, so the authority, base URI and each
 * table's path must stay in step with DatabaseProvider. Each nested class pairs a table name with
 * its URI. The provider takes the first path segment as the table, and each TABLE value here
 * matches a name in its TABLES list. ProductAssociations adds a second segment that the provider
 * reads only when it picks a joined query; its writes still go to the product_associations table.
 */
package com.qualadex.android.provider;

import android.net.Uri;

/**
 * The local store's authority, tables and URIs. Each table's CONTENT_URI is its path below the
 * authority; a query on it may join related tables (see DatabaseProvider), while writes go to the
 * table itself. ProductAssociations holds the read-only views of the assets each category holds.
 */
public final class DatabaseContract {

    /**
     * Must match the authority the provider is registered under, because every CONTENT_URI below
     * is built from it.
     */
    public static final String AUTHORITY = "com.qualadex.fnp.provider";

    /**
     * The root that uri() appends table paths to and that the provider rebuilds its notification
     * URIs from.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Holds only constants, so it is never instantiated.
     */
    private DatabaseContract() {
    }

    /**
     * Appends the path as an already encoded path, so a slash inside it, as in
     * "product_associations/flashcards", produces two path segments rather than one escaped
     * segment.
     */
    private static Uri uri(String path) {
        return Uri.withAppendedPath(BASE_CONTENT_URI, path);
    }

    /**
     * Each of these classes follows the same pattern: TABLE is the SQL table name and the first
     * path segment of CONTENT_URI.
     */
    public static final class Answers {
        public static final String TABLE = "answers";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class AppInfo {
        public static final String TABLE = "app";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class AppDashboards {
        public static final String TABLE = "app_dashboards";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class AssetAssociations {
        public static final String TABLE = "asset_associations";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class AttachmentStates {
        public static final String TABLE = "attachment_states";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * A query on this URI also returns the attachment's non-deleted state columns from
     * attachment_states, through a left join in the provider.
     */
    public static final class Attachments {
        public static final String TABLE = "attachments";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * A state table: rows are unique on the bookmarked item and its context, and a local delete
     * only marks the row deleted.
     */
    public static final class Bookmarks {
        public static final String TABLE = "bookmarks";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * A query here joins the card's own deck and whichever asset the card's asset_type names, so
     * one cursor carries the card and its target.
     */
    public static final class Cards {
        public static final String TABLE = "cards";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class CatalogPageMarquees {
        public static final String TABLE = "catalog_page_marquees";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class CatalogPageReviews {
        public static final String TABLE = "catalog_page_reviews";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * A query here joins sections and the purchase order, so a page that belongs to two sections
     * comes back as two rows.
     */
    public static final class CatalogPages {
        public static final String TABLE = "catalog_pages";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class CatalogPagesCatalogSections {
        public static final String TABLE = "catalog_pages_catalog_sections";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class CatalogSections {
        public static final String TABLE = "catalog_sections";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * A query here adds the category's non-deleted category_states columns, or nulls when it has
     * none.
     */
    public static final class Categories {
        public static final String TABLE = "categories";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class CategoryStates {
        public static final String TABLE = "category_states";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class CategoryStatuses {
        public static final String TABLE = "category_statuses";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class CategoryTypes {
        public static final String TABLE = "category_types";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class ChecklistItems {
        public static final String TABLE = "checklist_items";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class ChecklistStates {
        public static final String TABLE = "checklist_states";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * A query here adds the checklist's non-deleted checklist_states columns.
     */
    public static final class Checklists {
        public static final String TABLE = "checklists";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class ContentSources {
        public static final String TABLE = "content_sources";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class DashboardWidgets {
        public static final String TABLE = "dashboard_widgets";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class Decks {
        public static final String TABLE = "decks";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * Unique on flashcard and category, so one flashcard has a separate state in each category it
     * belongs to.
     */
    public static final class FlashcardStates {
        public static final String TABLE = "flashcard_states";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class FlashcardStatuses {
        public static final String TABLE = "flashcard_statuses";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * A query here returns one row per category the flashcard is associated with, each carrying
     * that category's state.
     */
    public static final class Flashcards {
        public static final String TABLE = "flashcards";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class GroupingItems {
        public static final String TABLE = "grouping_items";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class Groupings {
        public static final String TABLE = "groupings";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class Hotspots {
        public static final String TABLE = "hotspots";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class LearningModuleItems {
        public static final String TABLE = "learning_module_items";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class LearningModules {
        public static final String TABLE = "learning_modules";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class NavigationGroups {
        public static final String TABLE = "navigation_groups";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class NavigationItems {
        public static final String TABLE = "navigation_items";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class PossibilityOfPassingStates {
        public static final String TABLE = "possibility_of_passing_states";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class ProductVars {
        public static final String TABLE = "product_vars";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class PurchaseOrderAssociations {
        public static final String TABLE = "purchase_order_associations";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class PurchaseOrderTypes {
        public static final String TABLE = "purchase_order_types";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * A query here joins the order's type and its receipts, so an order with several receipts
     * appears once per receipt.
     */
    public static final class PurchaseOrders {
        public static final String TABLE = "purchase_orders";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class PurchaseReceipts {
        public static final String TABLE = "purchase_receipts";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class QuestionsAnsweredCounts {
        public static final String TABLE = "questions_answered_counts";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class RatingStates {
        public static final String TABLE = "rating_states";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class Tags {
        public static final String TABLE = "tags";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class Topics {
        public static final String TABLE = "topics";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class TodoListItemStates {
        public static final String TABLE = "todo_list_item_states";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class TodoListItems {
        public static final String TABLE = "todo_list_items";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * The table is named "user"; the provider treats it as an asset table, so an insert with the
     * same server id replaces the stored user.
     */
    public static final class User {
        public static final String TABLE = "user";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class UserProfileConfigurations {
        public static final String TABLE = "user_profile_configurations";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class UserProfileStates {
        public static final String TABLE = "user_profile_states";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * A query here joins the category_states row of the quiz's category.
     */
    public static final class UserQuizzes {
        public static final String TABLE = "user_quizzes";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    public static final class UserStates {
        public static final String TABLE = "user_states";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /**
     * The assets of categories, one URI per asset type: categories joined through
     * product_associations to the asset table (and, for flashcards, to their states).
     */
    public static final class ProductAssociations {
        /**
         * Writes use CONTENT_URI, which reaches the raw association rows; the typed URIs below are
         * for reading.
         */
        public static final String TABLE = "product_associations";
        public static final Uri CONTENT_URI = uri(TABLE);
        /**
         * Each row is a category and one of its flashcards, with the flashcard's state in that
         * category when a non-deleted state exists.
         */
        public static final Uri CONTENT_URI_TYPE_FLASHCARDS = uri(TABLE + "/flashcards");
        /**
         * Only categories with a Topic association whose topic row exists appear, because the
         * provider uses inner joins.
         */
        public static final Uri CONTENT_URI_TYPE_TOPICS = uri(TABLE + "/topics");
        /**
         * Rows pair a category with each attachment associated with it; associations whose
         * attachment row is missing are dropped.
         */
        public static final Uri CONTENT_URI_TYPE_ATTACHMENTS = uri(TABLE + "/attachments");
        /**
         * The association's asset_type must be exactly "LearningModule" for its module to appear.
         */
        public static final Uri CONTENT_URI_TYPE_LEARNING_MODULES = uri(TABLE + "/learning_modules");
    }
}
