/*
 * Holds one catalog page: the columns that arrive from the server and are stored in the
 * catalog_pages table, plus values that only a local query computes. getProjection builds the
 * select list for that query, with correlated subqueries that resolve attachment URLs, the first
 * section title and the given user's best free and paid add-on receipt expiry. The Cursor
 * constructor then reads those columns back by name and skips any the query left out.
 * getContentValues and the two operation builders send only the stored columns back to the
 * provider at DatabaseContract.CatalogPages.CONTENT_URI. writeToParcel and the Parcel constructor
 * move the same stored columns between components in one fixed order.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Extends BaseAsset, and each overriding constructor and method here calls the base version first,
 * so the base columns and parcel entries always come before this class's own.
 */
@Api(path = "catalog_pages")
public class CatalogPageAsset extends BaseAsset {
    /**
     * Aliases of the computed columns. Each is used twice: as the name after a subquery in
     * getProjection and as the lookup name in the Cursor constructor. Renaming one side without
     * the other leaves the field null.
     */
    private static final String ICON_URL = "icon_url";
    private static final String HERO_IMAGE_URL = "hero_image_url";
    private static final String ADD_ICON_URL = "add_icon_url";
    private static final String REMOVE_ICON_URL = "remove_icon_url";
    private static final String SECTION_TITLE = "section_title";
    /**
     * Aliases of the two receipt expiry subqueries. The Cursor constructor reads them with a NULL
     * check so that the Long fields can stay null.
     */
    private static final String PURCHASE_RECEIPT_EXPIRES_AT_FREE = "purchase_receipt_expires_at_free";
    private static final String PURCHASE_RECEIPT_EXPIRES_AT_PAID = "purchase_receipt_expires_at_paid";

    @Expose
    private int icon_id;
    @Expose
    private int purchase_order_id;
    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    private String short_description;
    /**
     * Compared with Float.compare in equals, so NaN equals NaN, while 0.0 and -0.0 differ.
     */
    @Expose
    private float rating;
    /**
     * Put into ContentValues as a Boolean. The Cursor constructor treats it as true only when the
     * column holds exactly 1.
     */
    @Expose
    private boolean purchase_enabled;
    @Expose
    private int questionnaire_id;
    @Expose
    private int hero_image_id;
    @Expose
    private int add_icon_id;
    @Expose
    private String add_title;
    @Expose
    private String add_description;
    @Expose
    private String add_affirmative_button_text;
    @Expose
    private String add_negative_button_text;
    @Expose
    private int remove_icon_id;
    @Expose
    private String remove_title;
    @Expose
    private String remove_description;
    @Expose
    private String remove_affirmative_button_text;
    @Expose
    private String remove_negative_button_text;
    /**
     * Follows the same boolean rule as purchase_enabled: it is written as a Boolean and read back
     * as true only for 1.
     */
    @Expose
    private boolean visibility;
    @Expose
    private String enable_button_prefix;
    @Expose
    private String enable_button_text;
    @Expose
    private String disable_button_text;
    @Expose
    private String rate_limit_title;
    @Expose
    private String rate_limit_subtitle;
    @Expose
    private String rate_limit_affirmative_button_text;
    @Expose
    private String rate_limit_negative_button_text;

    /**
     * Start empty, and no constructor here fills them. They are not written to ContentValues or to
     * the parcel, but they do take part in equals, hashCode and toString.
     */
    private ArrayList<CatalogPageMarqueeAsset> marqueeAssets = new ArrayList<>();
    private ArrayList<CatalogPageReviewAsset> reviewAssets = new ArrayList<>();

    /**
     * Filled only from the section subquery alias, and never written back to the database or the
     * parcel.
     */
    private String sectionTitle;
    /**
     * Computed attachment URLs. They are read from subquery aliases and never stored, so they stay
     * null unless the cursor came from getProjection or a setter was called.
     */
    private String iconUrl;
    private String heroImageUrl;
    private String addIconUrl;
    private String removeIconUrl;
    /**
     * Boxed so that null (no matching receipt, because the subquery returned no row) stays
     * distinct from 0 (a matching receipt with no expiry, because of IFNULL).
     */
    private Long purchaseReceiptExpiresAtFree;
    private Long purchaseReceiptExpiresAtPaid;

    /**
     * Required by Parcelable for unmarshalling. createFromParcel delegates to the Parcel
     * constructor, which must read in writeToParcel's order.
     */
    public static final Parcelable.Creator<CatalogPageAsset> CREATOR = new Parcelable.Creator<CatalogPageAsset>() {
        @Override
        public CatalogPageAsset createFromParcel(Parcel in) {
            return new CatalogPageAsset(in);
        }

        @Override
        public CatalogPageAsset[] newArray(int size) {
            // Only allocates the array; every slot starts null.
            return new CatalogPageAsset[size];
        }
    };

    /**
     * Leaves every field at its Java default and both lists empty.
     */
    public CatalogPageAsset() {
        super();
    }

    /**
     * Sets only id, which is the value that createDeleteDatabaseOperations selects on. The
     * implicit base constructor still runs first.
     */
    public CatalogPageAsset(int id) {
        this.id = id;
    }

    /**
     * Reads each column by name rather than by position, so it accepts any projection. A column
     * the query did not select gives -1 and leaves the field at its default of 0, false or null.
     */
    public CatalogPageAsset(Cursor cursor) {
        super(cursor);

        int columnIndex;

        // For a NULL integer column, SQLite's getInt gives 0, so a missing icon reads the same as
        // icon id 0.
        columnIndex = cursor.getColumnIndex("icon_id");
        if (columnIndex != -1) {
            icon_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("purchase_order_id");
        if (columnIndex != -1) {
            purchase_order_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("title");
        if (columnIndex != -1) {
            title = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("description");
        if (columnIndex != -1) {
            description = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("short_description");
        if (columnIndex != -1) {
            short_description = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("rating");
        if (columnIndex != -1) {
            rating = cursor.getFloat(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("purchase_enabled");
        if (columnIndex != -1) {
            // Any stored value other than 1, including 0 or NULL, gives false.
            purchase_enabled = cursor.getInt(columnIndex) == 1;
        }

        columnIndex = cursor.getColumnIndex("questionnaire_id");
        if (columnIndex != -1) {
            questionnaire_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("hero_image_id");
        if (columnIndex != -1) {
            hero_image_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("add_icon_id");
        if (columnIndex != -1) {
            add_icon_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("add_title");
        if (columnIndex != -1) {
            add_title = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("add_description");
        if (columnIndex != -1) {
            add_description = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("add_affirmative_button_text");
        if (columnIndex != -1) {
            add_affirmative_button_text = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("add_negative_button_text");
        if (columnIndex != -1) {
            add_negative_button_text = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("remove_icon_id");
        if (columnIndex != -1) {
            remove_icon_id = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("remove_title");
        if (columnIndex != -1) {
            remove_title = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("remove_description");
        if (columnIndex != -1) {
            remove_description = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("remove_affirmative_button_text");
        if (columnIndex != -1) {
            remove_affirmative_button_text = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("remove_negative_button_text");
        if (columnIndex != -1) {
            remove_negative_button_text = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("visibility");
        if (columnIndex != -1) {
            visibility = cursor.getInt(columnIndex) == 1;
        }

        columnIndex = cursor.getColumnIndex("enable_button_prefix");
        if (columnIndex != -1) {
            enable_button_prefix = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("enable_button_text");
        if (columnIndex != -1) {
            enable_button_text = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("disable_button_text");
        if (columnIndex != -1) {
            disable_button_text = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("rate_limit_title");
        if (columnIndex != -1) {
            rate_limit_title = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("rate_limit_subtitle");
        if (columnIndex != -1) {
            rate_limit_subtitle = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("rate_limit_affirmative_button_text");
        if (columnIndex != -1) {
            rate_limit_affirmative_button_text = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("rate_limit_negative_button_text");
        if (columnIndex != -1) {
            rate_limit_negative_button_text = cursor.getString(columnIndex);
        }

        // These aliases exist only when the query used getProjection. A plain table query lacks
        // them, so the derived fields stay null.
        columnIndex = cursor.getColumnIndex(SECTION_TITLE);
        if (columnIndex != -1) {
            sectionTitle = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(ICON_URL);
        if (columnIndex != -1) {
            iconUrl = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(HERO_IMAGE_URL);
        if (columnIndex != -1) {
            heroImageUrl = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(ADD_ICON_URL);
        if (columnIndex != -1) {
            addIconUrl = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(REMOVE_ICON_URL);
        if (columnIndex != -1) {
            removeIconUrl = cursor.getString(columnIndex);
        }

        // The isNull check matters because getLong on NULL returns 0. Without it, "no receipt"
        // would become 0 and look like "receipt without expiry".
        columnIndex = cursor.getColumnIndex(PURCHASE_RECEIPT_EXPIRES_AT_FREE);
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            purchaseReceiptExpiresAtFree = cursor.getLong(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(PURCHASE_RECEIPT_EXPIRES_AT_PAID);
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            purchaseReceiptExpiresAtPaid = cursor.getLong(columnIndex);
        }
    }

    /**
     * Reads the stored columns in exactly the order writeToParcel writes them, since a Parcel has
     * no field names. Adding, removing or reordering a field on one side shifts every later value.
     */
    public CatalogPageAsset(Parcel parcel) {
        super(parcel);

        icon_id = parcel.readInt();
        purchase_order_id = parcel.readInt();
        title = parcel.readString();
        description = parcel.readString();
        short_description = parcel.readString();
        rating = parcel.readFloat();
        // Booleans travel as ints, 1 for true, mirroring writeToParcel.
        purchase_enabled = parcel.readInt() == 1;
        questionnaire_id = parcel.readInt();
        hero_image_id = parcel.readInt();
        add_icon_id = parcel.readInt();
        add_title = parcel.readString();
        add_description = parcel.readString();
        add_affirmative_button_text = parcel.readString();
        add_negative_button_text = parcel.readString();
        remove_icon_id = parcel.readInt();
        remove_title = parcel.readString();
        remove_description = parcel.readString();
        remove_affirmative_button_text = parcel.readString();
        remove_negative_button_text = parcel.readString();
        visibility = parcel.readInt() == 1;
        enable_button_prefix = parcel.readString();
        enable_button_text = parcel.readString();
        disable_button_text = parcel.readString();
        rate_limit_title = parcel.readString();
        rate_limit_subtitle = parcel.readString();
        rate_limit_affirmative_button_text = parcel.readString();
        rate_limit_negative_button_text = parcel.readString();
    }

    /**
     * Builds the select list for a query over catalog_pages. Every subquery refers to
     * catalog_pages columns, so the FROM clause must include that table. userId is placed into
     * both receipt subqueries as a literal, so each result array serves one user only. The section
     * subquery orders first by the section's sort_order and then by the page's sort_order inside
     * that section. For example, a page linked to sections with sort_order 2 and 1 gets the title
     * of the section with 1. A page in no section gets NULL.
     */
    public static String[] getProjection(int userId) {
        // Picks one receipt expiry for the user across free add-on or extension orders whose
        // parent is this page's purchase order. The conditions on purchase_order_types.name and
        // purchase_receipts require matching rows from both joins. With expires_at values 500, 0
        // and 900, the 0 ranks first and is returned. With 500 and 900, 900 is returned. With no
        // qualifying receipt the subquery yields no row, and the column is NULL.
        String purchaseReceiptExpiresAtFreeQuery = "(" +
                "SELECT IFNULL(purchase_receipts.expires_at, 0)" +
                " FROM purchase_orders" +
                " LEFT OUTER JOIN purchase_order_types" +
                " ON purchase_orders.purchase_order_type_id=purchase_order_types.id" +
                " LEFT OUTER JOIN purchase_receipts" +
                " ON purchase_orders.id=purchase_receipts.purchase_order_id" +
                " WHERE purchase_orders.show_on_mobile=1" +
                " AND purchase_orders.is_free=1" +
                " AND (purchase_order_types.name='Add On'" +
                " OR purchase_order_types.name='Extension')" +
                " AND purchase_orders.parent_id=catalog_pages.purchase_order_id" +
                " AND purchase_receipts.user_id=" + userId +
                " AND purchase_receipts._id IS NOT NULL " +
                // Receipts without an expiration (NULL or 0) are ranked as Long.MAX_VALUE so they come first
                " ORDER BY CASE WHEN purchase_receipts.expires_at IS NULL THEN " + Long.MAX_VALUE + " END DESC," +
                " CASE WHEN purchase_receipts.expires_at IS 0 THEN " + Long.MAX_VALUE + " END DESC," +
                " purchase_receipts.expires_at DESC" +
                " LIMIT 1) " + PURCHASE_RECEIPT_EXPIRES_AT_FREE;

        // Same subquery as the free one except for is_free=0, so any change to the ranking or
        // filters has to be made in both.
        String purchaseReceiptExpiresAtPaidQuery = "(" +
                "SELECT IFNULL(purchase_receipts.expires_at, 0)" +
                " FROM purchase_orders" +
                " LEFT OUTER JOIN purchase_order_types" +
                " ON purchase_orders.purchase_order_type_id=purchase_order_types.id" +
                " LEFT OUTER JOIN purchase_receipts" +
                " ON purchase_orders.id=purchase_receipts.purchase_order_id" +
                " WHERE purchase_orders.show_on_mobile=1" +
                " AND purchase_orders.is_free=0" +
                " AND (purchase_order_types.name='Add On'" +
                " OR purchase_order_types.name='Extension')" +
                " AND purchase_orders.parent_id=catalog_pages.purchase_order_id" +
                " AND purchase_receipts.user_id=" + userId +
                " AND purchase_receipts._id IS NOT NULL " +
                // Receipts without an expiration (NULL or 0) are ranked as Long.MAX_VALUE so they come first
                " ORDER BY CASE WHEN purchase_receipts.expires_at IS NULL THEN " + Long.MAX_VALUE + " END DESC," +
                " CASE WHEN purchase_receipts.expires_at IS 0 THEN " + Long.MAX_VALUE + " END DESC," +
                " purchase_receipts.expires_at DESC" +
                " LIMIT 1) " + PURCHASE_RECEIPT_EXPIRES_AT_PAID;

        // Each icon URL falls back from small_preserved_ratio_url to small_content_url when the
        // former is NULL or an empty string, via NULLIF then IFNULL. The hero image has no
        // fallback and uses large_content_url. If no attachment row has the referenced id, as with
        // an id of 0, the URL column is NULL.
        return new String[] {
                DatabaseContractHelper.formatQueryDistinctParameter("catalog_pages.id"),
                "catalog_pages.icon_id",
                "catalog_pages.purchase_order_id",
                "catalog_pages.title",
                "catalog_pages.description",
                "catalog_pages.short_description",
                "catalog_pages.rating",
                "catalog_pages.purchase_enabled",
                "catalog_pages.questionnaire_id",
                "catalog_pages.hero_image_id",
                "catalog_pages.add_icon_id",
                "catalog_pages.add_title",
                "catalog_pages.add_description",
                "catalog_pages.add_affirmative_button_text",
                "catalog_pages.add_negative_button_text",
                "catalog_pages.remove_icon_id",
                "catalog_pages.remove_title",
                "catalog_pages.remove_description",
                "catalog_pages.remove_affirmative_button_text",
                "catalog_pages.remove_negative_button_text",
                "catalog_pages.visibility",
                "catalog_pages.enable_button_prefix",
                "catalog_pages.enable_button_text",
                "catalog_pages.disable_button_text",
                "catalog_pages.rate_limit_title",
                "catalog_pages.rate_limit_subtitle",
                "catalog_pages.rate_limit_affirmative_button_text",
                "catalog_pages.rate_limit_negative_button_text",
                "(SELECT title" +
                        " FROM catalog_sections" +
                        " LEFT OUTER JOIN catalog_pages_catalog_sections" +
                        " ON catalog_pages_catalog_sections.catalog_section_id=catalog_sections.id" +
                        " WHERE catalog_pages_catalog_sections.catalog_page_id=catalog_pages.id" +
                        " ORDER BY catalog_sections.sort_order, catalog_pages_catalog_sections.sort_order LIMIT 1) " + SECTION_TITLE,
                "(SELECT IFNULL(NULLIF(small_preserved_ratio_url,''), small_content_url)" +
                        " FROM attachments" +
                        " WHERE attachments.id = catalog_pages.icon_id) " + ICON_URL,
                "(SELECT large_content_url" +
                        " FROM attachments" +
                        " WHERE attachments.id = catalog_pages.hero_image_id) " + HERO_IMAGE_URL,
                "(SELECT IFNULL(NULLIF(small_preserved_ratio_url,''), small_content_url)" +
                        " FROM attachments" +
                        " WHERE attachments.id = catalog_pages.add_icon_id) " + ADD_ICON_URL,
                "(SELECT IFNULL(NULLIF(small_preserved_ratio_url,''), small_content_url)" +
                        " FROM attachments" +
                        " WHERE attachments.id = catalog_pages.remove_icon_id) " + REMOVE_ICON_URL,
                purchaseReceiptExpiresAtFreeQuery,
                purchaseReceiptExpiresAtPaidQuery
        };
    }

    /**
     * Appends catalog_sections.title under the alias catalog_sections_title. The caller's query
     * must therefore also join catalog_sections. No code in this class reads that alias.
     */
    public static String[] getProjectionCatalogSection(int userId) {
        return ArrayUtils.addAll(CatalogPageAsset.getProjection(userId),
                new String[] { "catalog_sections.title AS catalog_sections_title" });
    }


    /**
     * Returns a single delete of this page's row. The marquee and review lists are not touched by
     * this operation.
     */
    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Selects on the id column using this object's id, so an instance built with
        // CatalogPageAsset(int) is enough to delete.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[] { String.valueOf(id) }).build());
        return operations;
    }

    /**
     * Returns a single insert built from getContentValues, which covers the base columns and this
     * class's stored columns but no computed values.
     */
    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares the base fields, the stored columns, the computed URLs and expiries, and both lists
     * element by element through ArrayList.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // CatalogPageAsset, keeping the relation symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CatalogPageAsset that = (CatalogPageAsset) o;
        // Float.compare is used for rating instead of == so that equality agrees with
        // Float.hashCode, which Objects.hash uses.
        return icon_id == that.icon_id &&
                purchase_order_id == that.purchase_order_id &&
                Float.compare(that.rating, rating) == 0 &&
                purchase_enabled == that.purchase_enabled &&
                questionnaire_id == that.questionnaire_id &&
                hero_image_id == that.hero_image_id &&
                add_icon_id == that.add_icon_id &&
                remove_icon_id == that.remove_icon_id &&
                visibility == that.visibility &&
                Objects.equals(title, that.title) &&
                Objects.equals(description, that.description) &&
                Objects.equals(short_description, that.short_description) &&
                Objects.equals(add_title, that.add_title) &&
                Objects.equals(add_description, that.add_description) &&
                Objects.equals(add_affirmative_button_text, that.add_affirmative_button_text) &&
                Objects.equals(add_negative_button_text, that.add_negative_button_text) &&
                Objects.equals(remove_title, that.remove_title) &&
                Objects.equals(remove_description, that.remove_description) &&
                Objects.equals(remove_affirmative_button_text, that.remove_affirmative_button_text) &&
                Objects.equals(remove_negative_button_text, that.remove_negative_button_text) &&
                Objects.equals(enable_button_prefix, that.enable_button_prefix) &&
                Objects.equals(enable_button_text, that.enable_button_text) &&
                Objects.equals(disable_button_text, that.disable_button_text) &&
                Objects.equals(rate_limit_title, that.rate_limit_title) &&
                Objects.equals(rate_limit_subtitle, that.rate_limit_subtitle) &&
                Objects.equals(rate_limit_affirmative_button_text, that.rate_limit_affirmative_button_text) &&
                Objects.equals(rate_limit_negative_button_text, that.rate_limit_negative_button_text) &&
                Objects.equals(iconUrl, that.iconUrl) &&
                Objects.equals(heroImageUrl, that.heroImageUrl) &&
                Objects.equals(addIconUrl, that.addIconUrl) &&
                Objects.equals(removeIconUrl, that.removeIconUrl) &&
                Objects.equals(purchaseReceiptExpiresAtFree, that.purchaseReceiptExpiresAtFree) &&
                Objects.equals(purchaseReceiptExpiresAtPaid, that.purchaseReceiptExpiresAtPaid) &&
                Objects.equals(marqueeAssets, that.marqueeAssets) &&
                Objects.equals(reviewAssets, that.reviewAssets);
    }

    /**
     * Starts from the base values and adds only the columns that catalog_pages stores. The
     * computed URLs, section title and expiries are left out because the query derives them each
     * time.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("icon_id", icon_id);
        values.put("purchase_order_id", purchase_order_id);
        values.put("title", title);
        values.put("description", description);
        values.put("short_description", short_description);
        values.put("rating", rating);
        // ContentValues keeps a Boolean here, and the Cursor constructor reads the stored value
        // back as true only when it is 1.
        values.put("purchase_enabled", purchase_enabled);
        values.put("questionnaire_id", questionnaire_id);
        values.put("hero_image_id", hero_image_id);
        values.put("add_icon_id", add_icon_id);
        values.put("add_title", add_title);
        values.put("add_description", add_description);
        values.put("add_affirmative_button_text", add_affirmative_button_text);
        values.put("add_negative_button_text", add_negative_button_text);
        values.put("remove_icon_id", remove_icon_id);
        values.put("remove_title", remove_title);
        values.put("remove_description", remove_description);
        values.put("remove_affirmative_button_text", remove_affirmative_button_text);
        values.put("remove_negative_button_text", remove_negative_button_text);
        values.put("visibility", visibility);
        values.put("enable_button_prefix", enable_button_prefix);
        values.put("enable_button_text", enable_button_text);
        values.put("disable_button_text", disable_button_text);
        values.put("rate_limit_title", rate_limit_title);
        values.put("rate_limit_subtitle", rate_limit_subtitle);
        values.put("rate_limit_affirmative_button_text", rate_limit_affirmative_button_text);
        values.put("rate_limit_negative_button_text", rate_limit_negative_button_text);
        return values;
    }

    /**
     * The single URI that both operation builders pass through
     * DatabaseContractHelper.setUriAsCalledFromSyncAdapter.
     */
    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CatalogPages.CONTENT_URI;
    }

    /**
     * Includes the derived fields other than the section title, as equals does, and both lists.
     * Changing any of them, for example through the live list from a getter, changes the hash of
     * an instance already held in a hash-based collection.
     */
    @Override
    public int hashCode() {
        // rating is boxed to Float, whose hash follows the same bit comparison as Float.compare in
        // equals, so equal objects hash alike.
        return Objects.hash(super.hashCode(), icon_id, purchase_order_id, title, description, short_description, rating, purchase_enabled, questionnaire_id, hero_image_id, add_icon_id, add_title, add_description, add_affirmative_button_text, add_negative_button_text, remove_icon_id, remove_title, remove_description, remove_affirmative_button_text, remove_negative_button_text, visibility, enable_button_prefix, enable_button_text, disable_button_text, rate_limit_title, rate_limit_subtitle, rate_limit_affirmative_button_text, rate_limit_negative_button_text, iconUrl, heroImageUrl, addIconUrl, removeIconUrl, purchaseReceiptExpiresAtFree, purchaseReceiptExpiresAtPaid, marqueeAssets, reviewAssets);
    }

    @NonNull
    @Override
    public String toString() {
        // Includes sectionTitle even though equals ignores it, and prints each list through its
        // elements' own toString.
        return "CatalogPageAsset{" +
                "id=" + id +
                ", icon_id=" + icon_id +
                ", purchase_order_id=" + purchase_order_id +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", short_description='" + short_description + '\'' +
                ", rating=" + rating +
                ", purchase_enabled=" + purchase_enabled +
                ", questionnaire_id=" + questionnaire_id +
                ", hero_image_id=" + hero_image_id +
                ", add_icon_id=" + add_icon_id +
                ", add_title='" + add_title + '\'' +
                ", add_description='" + add_description + '\'' +
                ", add_affirmative_button_text='" + add_affirmative_button_text + '\'' +
                ", add_negative_button_text='" + add_negative_button_text + '\'' +
                ", remove_icon_id=" + remove_icon_id +
                ", remove_title='" + remove_title + '\'' +
                ", remove_description='" + remove_description + '\'' +
                ", remove_affirmative_button_text='" + remove_affirmative_button_text + '\'' +
                ", remove_negative_button_text='" + remove_negative_button_text + '\'' +
                ", visibility=" + visibility +
                ", enable_button_prefix='" + enable_button_prefix + '\'' +
                ", enable_button_text='" + enable_button_text + '\'' +
                ", disable_button_text='" + disable_button_text + '\'' +
                ", rate_limit_title='" + rate_limit_title + '\'' +
                ", rate_limit_subtitle='" + rate_limit_subtitle + '\'' +
                ", rate_limit_affirmative_button_text='" + rate_limit_affirmative_button_text + '\'' +
                ", rate_limit_negative_button_text='" + rate_limit_negative_button_text + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", heroImageUrl='" + heroImageUrl + '\'' +
                ", addIconUrl='" + addIconUrl + '\'' +
                ", removeIconUrl='" + removeIconUrl + '\'' +
                ", sectionTitle='" + sectionTitle + '\'' +
                ", purchaseReceiptExpiresAtFree=" + purchaseReceiptExpiresAtFree +
                ", purchaseReceiptExpiresAtPaid=" + purchaseReceiptExpiresAtPaid +
                ", marqueeAssets=" + marqueeAssets +
                ", reviewAssets=" + reviewAssets +
                '}';
    }

    /**
     * Writes only the stored columns, after the base class's entries and in the order the Parcel
     * constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeInt(icon_id);
        parcel.writeInt(purchase_order_id);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(short_description);
        parcel.writeFloat(rating);
        // true is written as 1 and false as 0, matching the readInt() == 1 test on the reading
        // side.
        parcel.writeInt(purchase_enabled ? 1 : 0);
        parcel.writeInt(questionnaire_id);
        parcel.writeInt(hero_image_id);
        parcel.writeInt(add_icon_id);
        parcel.writeString(add_title);
        parcel.writeString(add_description);
        parcel.writeString(add_affirmative_button_text);
        parcel.writeString(add_negative_button_text);
        parcel.writeInt(remove_icon_id);
        parcel.writeString(remove_title);
        parcel.writeString(remove_description);
        parcel.writeString(remove_affirmative_button_text);
        parcel.writeString(remove_negative_button_text);
        parcel.writeInt(visibility ? 1 : 0);
        parcel.writeString(enable_button_prefix);
        parcel.writeString(enable_button_text);
        parcel.writeString(disable_button_text);
        parcel.writeString(rate_limit_title);
        parcel.writeString(rate_limit_subtitle);
        parcel.writeString(rate_limit_affirmative_button_text);
        parcel.writeString(rate_limit_negative_button_text);
    }

    public String getAddAffirmativeButtonText() {
        return add_affirmative_button_text;
    }

    public String getAddDescription() {
        return add_description;
    }

    public int getAddIconId() {
        return add_icon_id;
    }

    /**
     * Holds small_preserved_ratio_url unless that is empty or NULL, in which case it holds
     * small_content_url. It is null when there is no matching attachment or the cursor lacked the
     * alias.
     */
    public String getAddIconUrl() {
        return addIconUrl;
    }

    public String getAddNegativeButtonText() {
        return add_negative_button_text;
    }

    public String getAddTitle() {
        return add_title;
    }

    public String getDescription() {
        return description;
    }

    public String getDisableButtonText() {
        return disable_button_text;
    }

    public String getEnableButtonPrefix() {
        return enable_button_prefix;
    }

    public String getEnableButtonText() {
        return enable_button_text;
    }

    public int getHeroImageId() {
        return hero_image_id;
    }

    /**
     * Unlike the icon URLs, this has no fallback; it is exactly the attachment's
     * large_content_url, or null.
     */
    public String getHeroImageUrl() {
        return heroImageUrl;
    }

    public int getIconId() {
        return icon_id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Empty unless a caller adds items or calls setMarqueeAssets. No cursor, parcel or database
     * read here fills it.
     */
    public ArrayList<CatalogPageMarqueeAsset> getMarqueeAssets() {
        return marqueeAssets;
    }

    /**
     * Reflects the stored flag; after a cursor read it is true only if the column held 1.
     */
    public boolean getPurchaseEnabled() {
        return purchase_enabled;
    }

    public int getPurchaseOrderId() {
        return purchase_order_id;
    }

    /**
     * Returns null when the user has no qualifying free receipt and 0 when the best receipt has no
     * expiry. Otherwise it returns the largest expires_at, for example 900 out of 500 and 900.
     */
    public Long getPurchaseReceiptExpiresAtFree() {
        return purchaseReceiptExpiresAtFree;
    }

    /**
     * Follows the same null, 0 or latest-expiry rule as the free value, taken over paid orders
     * only.
     */
    public Long getPurchaseReceiptExpiresAtPaid() {
        return purchaseReceiptExpiresAtPaid;
    }

    public int getQuestionnaireId() {
        return questionnaire_id;
    }

    public String getRateLimitAffirmativeButtonText() {
        return rate_limit_affirmative_button_text;
    }

    public String getRateLimitNegativeButtonText() {
        return rate_limit_negative_button_text;
    }

    public String getRateLimitSubtitle() {
        return rate_limit_subtitle;
    }

    public String getRateLimitTitle() {
        return rate_limit_title;
    }

    /**
     * A float read with getFloat, so a NULL column gives 0.0.
     */
    public float getRating() {
        return rating;
    }

    public String getRemoveAffirmativeButtonText() {
        return remove_affirmative_button_text;
    }

    public String getRemoveDescription() {
        return remove_description;
    }

    public int getRemoveIconId() {
        return remove_icon_id;
    }

    public String getRemoveIconUrl() {
        return removeIconUrl;
    }

    public String getRemoveNegativeButtonText() {
        return remove_negative_button_text;
    }

    public String getRemoveTitle() {
        return remove_title;
    }

    /**
     * Like the marquee list, it is filled by no constructor here and stays empty until a caller
     * supplies items.
     */
    public ArrayList<CatalogPageReviewAsset> getReviewAssets() {
        return reviewAssets;
    }

    /**
     * Title of the first section by sort order, or null when the page is in no section or the
     * cursor lacked the alias.
     */
    public String getSectionTitle() {
        return sectionTitle;
    }

    public String getShortDescription() {
        return short_description;
    }

    public String getTitle() {
        return title;
    }

    /**
     * True only when the stored column held 1 at the last cursor read, or when set by a caller.
     */
    public boolean getVisibility() {
        return visibility;
    }

    public void setAddAffirmativeButtonText(String addAffirmativeButtonText) {
        this.add_affirmative_button_text = addAffirmativeButtonText;
    }

    public void setAddDescription(String addDescription) {
        this.add_description = addDescription;
    }

    public void setAddIconId(int addIconId) {
        this.add_icon_id = addIconId;
    }

    /**
     * Changes only the in-memory value. getContentValues does not write it, so the next cursor
     * read recomputes it from attachments.
     */
    public void setAddIconUrl(String addIconUrl) {
        this.addIconUrl = addIconUrl;
    }

    public void setAddNegativeButtonText(String addNegativeButtonText) {
        this.add_negative_button_text = addNegativeButtonText;
    }

    public void setAddTitle(String addTitle) {
        this.add_title = addTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisableButtonText(String disableButtonText) {
        this.disable_button_text = disableButtonText;
    }

    public void setEnableButtonPrefix(String enableButtonPrefix) {
        this.enable_button_prefix = enableButtonPrefix;
    }

    public void setEnableButtonText(String enableButtonText) {
        this.enable_button_text = enableButtonText;
    }

    public void setHeroImageId(int heroImageId) {
        this.hero_image_id = heroImageId;
    }

    /**
     * Like the other computed URLs, this is never persisted. It does change equals and hashCode.
     */
    public void setHeroImageUrl(String heroImageUrl) {
        this.heroImageUrl = heroImageUrl;
    }

    public void setIconId(int iconId) {
        this.icon_id = iconId;
    }

    /**
     * In-memory only. A later read through getProjection overwrites it with the attachment lookup.
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Stores the given reference as is, so changes the caller makes to that list afterwards show
     * in equals and hashCode. A null argument makes the getter return null.
     */
    public void setMarqueeAssets(ArrayList<CatalogPageMarqueeAsset> marqueeAssets) {
        this.marqueeAssets = marqueeAssets;
    }

    public void setPurchaseEnabled(boolean purchaseEnabled) {
        this.purchase_enabled = purchaseEnabled;
    }

    public void setPurchaseOrderId(int purchaseOrderId) {
        this.purchase_order_id = purchaseOrderId;
    }

    /**
     * Use null for "no receipt" and 0 for "receipt without expiry", matching what the Cursor
     * constructor produces. Nothing writes this value back.
     */
    public void setPurchaseReceiptExpiresAtFree(Long purchaseReceiptExpiresAtFree) {
        this.purchaseReceiptExpiresAtFree = purchaseReceiptExpiresAtFree;
    }

    public void setPurchaseReceiptExpiresAtPaid(Long purchaseReceiptExpiresAtPaid) {
        this.purchaseReceiptExpiresAtPaid = purchaseReceiptExpiresAtPaid;
    }

    public void setQuestionnaireId(int questionnaireId) {
        this.questionnaire_id = questionnaireId;
    }

    public void setRateLimitAffirmativeButtonText(String rateLimitAffirmativeButtonText) {
        this.rate_limit_affirmative_button_text = rateLimitAffirmativeButtonText;
    }

    public void setRateLimitNegativeButtonText(String rateLimitNegativeButtonText) {
        this.rate_limit_negative_button_text = rateLimitNegativeButtonText;
    }

    public void setRateLimitSubtitle(String rateLimitSubtitle) {
        this.rate_limit_subtitle = rateLimitSubtitle;
    }

    public void setRateLimitTitle(String rateLimitTitle) {
        this.rate_limit_title = rateLimitTitle;
    }

    /**
     * A NaN value still equals itself under equals, because rating is compared with Float.compare.
     */
    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setRemoveAffirmativeButtonText(String removeAffirmativeButtonText) {
        this.remove_affirmative_button_text = removeAffirmativeButtonText;
    }

    public void setRemoveDescription(String removeDescription) {
        this.remove_description = removeDescription;
    }

    public void setRemoveIconId(int removeIconId) {
        this.remove_icon_id = removeIconId;
    }

    /**
     * Not persisted by getContentValues or the parcel; it only lives on this instance.
     */
    public void setRemoveIconUrl(String removeIconUrl) {
        this.removeIconUrl = removeIconUrl;
    }

    public void setRemoveNegativeButtonText(String removeNegativeButtonText) {
        this.remove_negative_button_text = removeNegativeButtonText;
    }

    public void setRemoveTitle(String removeTitle) {
        this.remove_title = removeTitle;
    }

    /**
     * Keeps the caller's list reference, so later edits to it change this object's hash. A null
     * argument makes the getter return null.
     */
    public void setReviewAssets(ArrayList<CatalogPageReviewAsset> reviewAssets) {
        this.reviewAssets = reviewAssets;
    }

    /**
     * Affects toString but not equals or hashCode, which leave the section title out.
     */
    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public void setShortDescription(String shortDescription) {
        this.short_description = shortDescription;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Written by getContentValues as a Boolean and read back as true only when the stored column
     * is 1.
     */
    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }
}
