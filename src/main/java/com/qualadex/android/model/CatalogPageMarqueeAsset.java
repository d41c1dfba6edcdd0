/*
 * Holds one marquee entry of a catalog page: title, description, icon and image attachment ids,
 * page id and sort position. PROJECTION selects its table's columns and, through correlated
 * subqueries on the attachments table, the icon and image URLs, under aliases the Cursor
 * constructor then looks up. Those two URLs exist only in memory: they are not exposed to Gson,
 * not parceled, not compared in equals and not written by getContentValues. The remaining fields
 * go through Parcel, ContentValues and delete operations the same way, with base class fields
 * handled first.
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

@Api(path = "catalog_page_marquees")
public class CatalogPageMarqueeAsset extends BaseAsset {

    /**
     * Alias of the icon subquery column in PROJECTION. The Cursor constructor uses the same
     * constant to find it, so both must match.
     */
    private static final String ICON_URL = "icon_url";

    private static final String IMAGE_URL = "image_url";

    /**
     * The icon URL takes small_preserved_ratio_url unless it is NULL or empty, otherwise
     * small_content_url: NULLIF turns '' into NULL and IFNULL then falls back. For example,
     * small_preserved_ratio_url = '' and small_content_url = 'x' gives 'x'. If no attachment row
     * has the matching id, a subquery yields NULL, and iconUrl or imageUrl is then read as null.
     */
    public static final String[] PROJECTION = new String[]{
            DatabaseContractHelper.formatQueryDistinctParameter("catalog_page_marquees.id"),
            "catalog_page_marquees.icon_id",
            "catalog_page_marquees.description",
            "catalog_page_marquees.image_id",
            "catalog_page_marquees.catalog_page_id",
            "catalog_page_marquees.sort_order",
            "catalog_page_marquees.title",
            "(SELECT IFNULL(NULLIF(small_preserved_ratio_url,''), small_content_url) FROM attachments WHERE attachments.id = catalog_page_marquees.icon_id) " + ICON_URL,
            "(SELECT large_content_url FROM attachments WHERE attachments.id = catalog_page_marquees.image_id) " + IMAGE_URL
    };

    @Expose
    private int icon_id;
    @Expose
    private String description;
    @Expose
    private int image_id;
    @Expose
    private int catalog_page_id;
    /**
     * Stored in the sort_order column by both the Cursor constructor and getContentValues.
     */
    @Expose
    private int order;
    @Expose
    private String title;

    /**
     * Filled only from the PROJECTION aliases or by the setters. After a Parcel round trip both
     * are null, and they never affect equality.
     */
    private String iconUrl;
    private String imageUrl;

    @NonNull
    @Override
    public String toString() {
        return "CatalogPageMarqueeAsset{" +
                "id=" + id +
                ", icon_id=" + icon_id +
                ", description='" + description + '\'' +
                ", image_id=" + image_id +
                ", catalog_page_id=" + catalog_page_id +
                ", order=" + order +
                ", title='" + title + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeInt(icon_id);
        parcel.writeString(description);
        parcel.writeInt(image_id);
        parcel.writeInt(catalog_page_id);
        parcel.writeInt(order);
        parcel.writeString(title);
    }

    public static final Parcelable.Creator<CatalogPageMarqueeAsset> CREATOR = new Parcelable.Creator<CatalogPageMarqueeAsset>() {
        @Override
        public CatalogPageMarqueeAsset createFromParcel(Parcel parcel) {
            return new CatalogPageMarqueeAsset(parcel);
        }

        @Override
        public CatalogPageMarqueeAsset[] newArray(int size) {
            return new CatalogPageMarqueeAsset[size];
        }
    };

    public CatalogPageMarqueeAsset() {

    }

    /**
     * Each lookup is skipped when getColumnIndex returns -1, so a cursor without the URL aliases,
     * or without any other column, leaves that field at 0 or null.
     */
    public CatalogPageMarqueeAsset(Cursor cursor) {
        super(cursor);

        int iconIdIndex = cursor.getColumnIndex("icon_id");
        if(iconIdIndex != -1) {
            icon_id = cursor.getInt(iconIdIndex);
        }

        int descriptionIndex = cursor.getColumnIndex("description");
        if(descriptionIndex != -1) {
            description = cursor.getString(descriptionIndex);
        }

        int imageIdIndex = cursor.getColumnIndex("image_id");
        if(imageIdIndex != -1) {
            image_id = cursor.getInt(imageIdIndex);
        }

        int catalogPageIdIndex = cursor.getColumnIndex("catalog_page_id");
        if(catalogPageIdIndex != -1) {
            catalog_page_id = cursor.getInt(catalogPageIdIndex);
        }

        int orderIndex = cursor.getColumnIndex("sort_order");
        if(orderIndex != -1) {
            order = cursor.getInt(orderIndex);
        }

        int titleIndex = cursor.getColumnIndex("title");
        if(titleIndex != -1) {
            title = cursor.getString(titleIndex);
        }

        // These columns exist only when the query used PROJECTION's subqueries. A plain table
        // query leaves both URLs null.
        int iconUrlIndex = cursor.getColumnIndex(ICON_URL);
        if(iconUrlIndex != -1) {
            iconUrl = cursor.getString(iconUrlIndex);
        }

        int imageUrlIndex = cursor.getColumnIndex(IMAGE_URL);
        if(imageUrlIndex != -1) {
            imageUrl = cursor.getString(imageUrlIndex);
        }
    }

    /**
     * Must read in writeToParcel's order: int, string, int, int, int, string. The two URL fields
     * are not in the parcel.
     */
    public CatalogPageMarqueeAsset(Parcel parcel) {
        super(parcel);

        icon_id = parcel.readInt();
        description = parcel.readString();
        image_id = parcel.readInt();
        catalog_page_id = parcel.readInt();
        order = parcel.readInt();
        title = parcel.readString();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        if (!super.equals(object)) {
            return false;
        }

        CatalogPageMarqueeAsset catalogPageMarqueeAsset = (CatalogPageMarqueeAsset) object;
        // Compares the persisted fields only. Two marquees that differ only in iconUrl or imageUrl
        // are equal.
        return icon_id == catalogPageMarqueeAsset.icon_id &&
                image_id == catalogPageMarqueeAsset.image_id &&
                catalog_page_id == catalogPageMarqueeAsset.catalog_page_id &&
                order == catalogPageMarqueeAsset.order &&
                Objects.equals(description, catalogPageMarqueeAsset.description) &&
                Objects.equals(title, catalogPageMarqueeAsset.title);
    }

    @Override
    public int hashCode() {
        // Uses the same field set as equals, so the equals/hashCode contract holds.
        return Objects.hash(super.hashCode(), icon_id, description, image_id, catalog_page_id, order, title);
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CatalogPageMarquees.CONTENT_URI;
    }

    @Override
    public ContentValues getContentValues() {
        // Writes the six persisted columns after the base ones. The resolved URLs are left out,
        // since they come from the attachments table.
        ContentValues values = super.getContentValues();

        values.put("icon_id", icon_id);
        values.put("description", description);
        values.put("image_id", image_id);
        values.put("catalog_page_id", catalog_page_id);
        values.put("sort_order", order);
        values.put("title", title);

        return values;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        operations.add(
                ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                        .withValues(getContentValues())
                        .build()
        );

        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Matches the row by id alone.
        operations.add(
                ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                        .withSelection("id=?", new String[]{String.valueOf(id)})
                        .build()
        );

        return operations;
    }

    public int getCatalogPageId() {
        return catalog_page_id;
    }

    public String getDescription() {
        return description;
    }

    public int getIconId() {
        return icon_id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getImageId() {
        return image_id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public void setCatalogPageId(int catalogPageId) {
        this.catalog_page_id = catalogPageId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIconId(int iconId) {
        this.icon_id = iconId;
    }

    /**
     * Only changes the in-memory value. It is not persisted or parceled, and a later cursor read
     * will overwrite it.
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setImageId(int imageId) {
        this.image_id = imageId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
