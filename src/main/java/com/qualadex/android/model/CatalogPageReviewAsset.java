/*
 * Represents one review shown on a catalog page: date, title, text, by-line, owning page id and
 * sort position. The Cursor constructor reads a row column by column, getContentValues writes the
 * same columns back, and the insert and delete operation builders wrap these in content provider
 * operations on the reviews URI. The Parcel constructor mirrors writeToParcel field by field after
 * the base class's part. equals and hashCode cover all six fields together with the base class's
 * state.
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

@Api(path = "catalog_page_reviews")
public class CatalogPageReviewAsset extends BaseAsset {

    /**
     * Kept as the raw string from JSON or the database. Nothing here parses or checks its format.
     */
    @Expose
    private String review_date;
    @Expose
    private String title;
    @Expose
    private String review_text;
    @Expose
    private String by_line;
    @Expose
    private int catalog_page_id;
    /**
     * Stored in the sort_order column, both when read from a cursor and when written as
     * ContentValues.
     */
    @Expose
    private int order;

    @NonNull
    @Override
    public String toString() {
        return "CatalogPageReviewAsset{" +
                "id=" + id +
                ", review_date=" + review_date +
                ", title='" + title + '\'' +
                ", review_text='" + review_text + '\'' +
                ", by_line='" + by_line + '\'' +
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
        // The four strings come before the two ints. The Parcel constructor must read them in this
        // same order after super(parcel).
        super.writeToParcel(parcel, flags);

        parcel.writeString(review_date);
        parcel.writeString(title);
        parcel.writeString(review_text);
        parcel.writeString(by_line);
        parcel.writeInt(catalog_page_id);
        parcel.writeInt(order);
    }

    public static final Parcelable.Creator<CatalogPageReviewAsset> CREATOR = new Parcelable.Creator<CatalogPageReviewAsset>() {
        @Override
        public CatalogPageReviewAsset createFromParcel(Parcel parcel) {
            return new CatalogPageReviewAsset(parcel);
        }

        @Override
        public CatalogPageReviewAsset[] newArray(int size) {
            return new CatalogPageReviewAsset[size];
        }
    };

    /**
     * Leaves every field at its default (null or 0), for filling through setters or by Gson.
     */
    public CatalogPageReviewAsset() {

    }

    /**
     * A column absent from the cursor (index -1) is skipped, so that field stays null or 0 rather
     * than failing.
     */
    public CatalogPageReviewAsset(Cursor cursor) {
        super(cursor);

        int reviewDateIndex = cursor.getColumnIndex("review_date");
        if(reviewDateIndex != -1) {
            review_date = cursor.getString(reviewDateIndex);
        }

        int titleIndex = cursor.getColumnIndex("title");
        if(titleIndex != -1) {
            title = cursor.getString(titleIndex);
        }

        int reviewTextIndex = cursor.getColumnIndex("review_text");
        if(reviewTextIndex != -1) {
            review_text = cursor.getString(reviewTextIndex);
        }

        int byLineIndex = cursor.getColumnIndex("by_line");
        if(byLineIndex != -1) {
            by_line = cursor.getString(byLineIndex);
        }

        int catalogPageIdIndex = cursor.getColumnIndex("catalog_page_id");
        if(catalogPageIdIndex != -1) {
            catalog_page_id = cursor.getInt(catalogPageIdIndex);
        }

        // The column is sort_order, not order. Reading "order" here would always give -1 and leave
        // the field at 0.
        int orderIndex = cursor.getColumnIndex("sort_order");
        if(orderIndex != -1) {
            order = cursor.getInt(orderIndex);
        }
    }

    /**
     * Reads in writeToParcel's order: review_date, title, review_text, by_line, catalog_page_id,
     * order.
     */
    public CatalogPageReviewAsset(Parcel parcel) {
        super(parcel);

        review_date = parcel.readString();
        title = parcel.readString();
        review_text = parcel.readString();
        by_line = parcel.readString();
        catalog_page_id = parcel.readInt();
        order = parcel.readInt();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Exact class match, so subclasses never compare equal to this class.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        if (!super.equals(object)) {
            return false;
        }

        CatalogPageReviewAsset that = (CatalogPageReviewAsset) object;
        // Objects.equals treats two null strings as equal and one null as unequal.
        return catalog_page_id == that.catalog_page_id &&
                order == that.order &&
                Objects.equals(review_date, that.review_date) &&
                Objects.equals(title, that.title) &&
                Objects.equals(review_text, that.review_text) &&
                Objects.equals(by_line, that.by_line);
    }

    @Override
    public int hashCode() {
        // Same fields as equals, so equal reviews hash equally.
        return Objects.hash(super.hashCode(), review_date, title, review_text, by_line, catalog_page_id, order);
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CatalogPageReviews.CONTENT_URI;
    }

    @Override
    public ContentValues getContentValues() {
        // Null strings are stored as SQL NULL by ContentValues.put.
        ContentValues values = super.getContentValues();

        values.put("review_date", review_date);
        values.put("title", title);
        values.put("review_text", review_text);
        values.put("by_line", by_line);
        values.put("catalog_page_id", catalog_page_id);
        values.put("sort_order", order);

        return values;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // A single insert on the reviews URI, carrying every column from getContentValues.
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                        .withValues(getContentValues())
                        .build());

        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Removes the row whose id matches this object's id. The other fields are ignored.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                        .withSelection("id=?", new String[]{String.valueOf(id)})
                        .build());

        return operations;
    }

    public String getByLine() {
        return by_line;
    }

    public int getCatalogPageId() {
        return catalog_page_id;
    }

    public int getOrder() {
        return order;
    }

    public String getReviewDate() {
        return review_date;
    }

    public String getReviewText() {
        return review_text;
    }

    public String getTitle() {
        return title;
    }

    public void setByLine(String by_line) {
        this.by_line = by_line;
    }

    public void setCatalogPageId(int catalogPageId) {
        this.catalog_page_id = catalogPageId;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setReviewDate(String reviewDate) {
        this.review_date = reviewDate;
    }

    public void setReviewText(String reviewText) {
        this.review_text = reviewText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
