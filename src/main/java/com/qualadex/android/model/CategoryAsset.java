/*
 * Moves categories among backend JSON, database rows, parcels and the UI. PROJECTION selects the
 * category's own columns, PROJECTION_STATE adds the user's state under "category_states_" aliases
 * for a query joined with category_states, and PROJECTION_CARDS selects a prefixed id and name for
 * a cards query. purchased and categoryState are set locally: they travel in parcels and are
 * compared by equals, but getContentValues never writes them.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;

import java.util.Objects;

/**
 * A category of content (flashcards, quizzes, attachments...) of one category type, in a tree
 * through parent_category_id (0 at the top). Whether the user owns it comes from the purchase
 * data; its state, when loaded, from category_states.
 */
@Api(path = "categories")
@AssetType(type = "Category")
public class CategoryAsset extends BaseAsset {

    /**
     * Columns are qualified with the table name so they stay unambiguous when joined; sort_order
     * is the column the cursor constructor reads into order.
     */
    public static final String[] PROJECTION = {
            "categories.id",
            "categories.name",
            "categories.description",
            "categories.parent_category_id",
            "categories.category_type_id",
            "categories.published",
            "categories.sort_order"
    };

    /**
     * Added to a category query when the state is wanted. The cursor constructor checks
     * category_states_category_status_id to decide whether a state exists.
     */
    public static final String[] PROJECTION_STATE = {
            "category_states.category_status_id AS category_states_category_status_id",
            "category_states.longest_streak AS category_states_longest_streak",
            "category_states.streak AS category_states_streak",
            "category_states.number AS category_states_number",
            "category_states.right_limit_index AS category_states_right_limit_index"
    };

    /**
     * These aliases differ from the plain "id" and "name" the cursor constructor reads, so that
     * constructor does not pick up these columns.
     */
    public static final String[] PROJECTION_CARDS = {
            "categories.id AS categories_id",
            "categories.name AS categories_name"
    };

    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private int parent_category_id;
    @Expose
    private int category_type_id;
    @Expose
    private boolean published;
    @Expose
    private int order;

    // Local Dynamic Fields
    private boolean purchased;
    /**
     * Null unless the category was read from a row with a joined state or set through
     * setCategoryState.
     */
    private CategoryState categoryState;

    public static final Parcelable.Creator<CategoryAsset> CREATOR = new Parcelable.Creator<CategoryAsset>() {
        @Override
        public CategoryAsset createFromParcel(Parcel parcel) {
            return new CategoryAsset(parcel);
        }

        @Override
        public CategoryAsset[] newArray(int size) {
            return new CategoryAsset[size];
        }
    };

    public CategoryAsset() {
        super();
    }

    /**
     * A copy of another category (all fields, the state shared); null gives an empty category.
     */
    public CategoryAsset(CategoryAsset other) {
        super();

        if (other != null) {
            this.id = other.id;
            this.name = other.name;
            this.description = other.description;
            this.parent_category_id = other.parent_category_id;
            this.category_type_id = other.category_type_id;
            this.published = other.published;
            this.order = other.order;
            this.purchased = other.purchased;
            // The state is the same object as the original's, so changes to it show in both
            // copies; purchased and the other fields can be changed independently.
            this.categoryState = other.categoryState;
        }
    }

    /**
     * Builds the state too when the row carries the "category_states_*" columns of a stored state.
     */
    public CategoryAsset(Cursor cursor) {
        super(cursor);

        this.name = CursorColumns.getString(cursor, "name", null);
        this.description = CursorColumns.getString(cursor, "description", null);
        this.parent_category_id = CursorColumns.getInt(cursor, "parent_category_id", 0);
        this.category_type_id = CursorColumns.getInt(cursor, "category_type_id", 0);
        this.published = CursorColumns.getBoolean(cursor, "published", false);
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
        // A null status id means no state was selected or joined, so categoryState stays null; any
        // non-null status, even 0, builds a state.
        if (CursorColumns.getInteger(cursor, "category_states_category_status_id") != null) {
            this.categoryState = CategoryState.fromJoinedColumns(cursor, id);
        }
    }

    protected CategoryAsset(Parcel parcel) {
        super(parcel);

        this.name = parcel.readString();
        this.description = parcel.readString();
        this.parent_category_id = parcel.readInt();
        this.category_type_id = parcel.readInt();
        // Booleans travel as the ints 1 or 0, matching writeToParcel.
        this.published = parcel.readInt() == 1;
        this.order = parcel.readInt();
        this.purchased = parcel.readInt() == 1;
        // May be null when no state was loaded before parceling.
        this.categoryState = parcel.readParcelable(CategoryState.class.getClassLoader());
    }

    @Override
    public ContentValues getContentValues() {
        // Only server fields are written; purchased and categoryState are local and are not stored
        // in this row.
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", name);
        contentValues.put("description", description);
        contentValues.put("parent_category_id", parent_category_id);
        contentValues.put("category_type_id", category_type_id);
        contentValues.put("published", published);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Categories.CONTENT_URI;
    }

    public CategoryState getCategoryState() {
        return categoryState;
    }

    public int getCategoryTypeId() {
        return category_type_id;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public int getParentCategoryId() {
        return parent_category_id;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setCategoryState(CategoryState categoryState) {
        this.categoryState = categoryState;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals compares the class and the server id.
        if (!super.equals(o)) return false;
        CategoryAsset that = (CategoryAsset) o;
        // description, published and order are not compared, so two categories that differ only in
        // those fields are equal.
        return parent_category_id == that.parent_category_id &&
                category_type_id == that.category_type_id &&
                purchased == that.purchased &&
                Objects.equals(name, that.name) &&
                Objects.equals(categoryState, that.categoryState);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal categories always get the
        // same hash; categoryState is left out of the hash.
        return Objects.hash(super.hashCode(), name, parent_category_id, category_type_id, purchased);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + ", purchased=" + purchased + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(parent_category_id);
        dest.writeInt(category_type_id);
        dest.writeInt(published ? 1 : 0);
        dest.writeInt(order);
        dest.writeInt(purchased ? 1 : 0);
        // Written last, and read last by the Parcel constructor.
        dest.writeParcelable(categoryState, flags);
    }
}
