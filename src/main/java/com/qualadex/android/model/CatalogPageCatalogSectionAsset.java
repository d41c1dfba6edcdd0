/*
 * Maps one link between a catalog page and a catalog section, with a sort position, across three
 * forms: Gson fields, Android Parcel data and rows in a content provider table. A row comes in
 * through the Cursor constructor and goes out through getContentValues, which the insert operation
 * wraps. The Parcel constructor reads values in exactly the order writeToParcel writes them. Each
 * method calls the base class first, so the base class's fields (including id) always come before
 * this class's own.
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

@Api(path = "catalog_pages_catalog_sections")
public class CatalogPageCatalogSectionAsset extends BaseAsset {

    @Expose
    private int catalog_section_id;
    @Expose
    private int catalog_page_id;
    /**
     * Named order in Java and in JSON, but stored in the sort_order column: the Cursor constructor
     * reads that column and getContentValues writes to it.
     */
    @Expose
    private int order;

    @NonNull
    @Override
    public String toString() {
        return "CatalogPageCatalogSectionAsset{" +
                "id=" + id +
                ", catalog_section_id=" + catalog_section_id +
                ", catalog_page_id=" + catalog_page_id +
                ", order=" + order +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The base class writes its fields first, so the Parcel constructor must call
        // super(parcel) before reading the three ints below.
        super.writeToParcel(parcel, flags);

        parcel.writeInt(catalog_section_id);
        parcel.writeInt(catalog_page_id);
        parcel.writeInt(order);
    }

    public static final Parcelable.Creator<CatalogPageCatalogSectionAsset> CREATOR = new Parcelable.Creator<CatalogPageCatalogSectionAsset>() {
        @Override
        public CatalogPageCatalogSectionAsset createFromParcel(Parcel parcel) {
            return new CatalogPageCatalogSectionAsset(parcel);
        }

        @Override
        public CatalogPageCatalogSectionAsset[] newArray(int size) {
            return new CatalogPageCatalogSectionAsset[size];
        }
    };

    public CatalogPageCatalogSectionAsset() {

    }

    /**
     * A column missing from the cursor makes getColumnIndex return -1, and that field keeps its
     * default of 0, so partial projections are accepted. For example, a cursor without sort_order
     * yields order == 0.
     */
    public CatalogPageCatalogSectionAsset(Cursor cursor) {
        super(cursor);

        int catalogSectionIdIndex = cursor.getColumnIndex("catalog_section_id");
        if(catalogSectionIdIndex != -1) {
            catalog_section_id = cursor.getInt(catalogSectionIdIndex);
        }

        int catalogPageIdIndex = cursor.getColumnIndex("catalog_page_id");
        if(catalogPageIdIndex != -1) {
            catalog_page_id = cursor.getInt(catalogPageIdIndex);
        }

        int orderIndex = cursor.getColumnIndex("sort_order");
        if(orderIndex != -1) {
            order = cursor.getInt(orderIndex);
        }
    }

    /**
     * Reads must follow writeToParcel's order (section id, page id, order). Swapping two of them
     * would silently exchange the values.
     */
    public CatalogPageCatalogSectionAsset(Parcel parcel) {
        super(parcel);

        catalog_section_id = parcel.readInt();
        catalog_page_id = parcel.readInt();
        order = parcel.readInt();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // getClass() rather than instanceof, so an instance of a subclass never equals an instance
        // of this class.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        if (!super.equals(object)) {
            return false;
        }

        CatalogPageCatalogSectionAsset that = (CatalogPageCatalogSectionAsset) object;
        return catalog_section_id == that.catalog_section_id &&
                catalog_page_id == that.catalog_page_id &&
                order == that.order;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, plus the base hash, so equal objects get
        // equal hash codes.
        return Objects.hash(super.hashCode(), catalog_section_id, catalog_page_id, order);
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CatalogPagesCatalogSections.CONTENT_URI;
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from the base class's values and adds this class's columns, with order stored
        // under sort_order.
        ContentValues values = super.getContentValues();

        values.put("catalog_section_id", catalog_section_id);
        values.put("catalog_page_id", catalog_page_id);
        values.put("sort_order", order);

        return values;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Produces a single insert whose values come from getContentValues, so it holds every
        // column written there.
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

        // Deletes by id only. The section, page and order fields play no part in matching the row.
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

    public int getCatalogSectionId() {
        return catalog_section_id;
    }

    public int getOrder() {
        return order;
    }

    public void setCatalogPageId(int catalogPageId) {
        this.catalog_page_id = catalogPageId;
    }

    public void setCatalogSectionId(int catalogSectionId) {
        this.catalog_section_id = catalogSectionId;
    }

    public void setOrder(int order) {
        this.order = order;
    }

}
