/*
 * Models one item of a checklist together with the navigation target it links to. The Cursor
 * constructor fills the item from whatever columns a query supplied. It also copies the aliased
 * navigation_items columns of PROJECTION into an embedded NavigationItemAsset. getContentValues
 * turns the item back into a checklist_items row, and each create*DatabaseOperations method wraps
 * that row, or its id, in a single provider operation. ChecklistAsset drives these methods when it
 * writes or removes a whole checklist, setting checklist_id on each item beforehand.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Represents a checklist item asset.
 */
public class ChecklistItemAsset extends BaseAsset {
    /**
     * Rebuilds instances through the Parcel constructor, whose read order must mirror
     * writeToParcel.
     */
    public static final Parcelable.Creator<ChecklistItemAsset> CREATOR = new Parcelable.Creator<ChecklistItemAsset>() {
        @Override
        public ChecklistItemAsset createFromParcel(Parcel in) {
            return new ChecklistItemAsset(in);
        }

        @Override
        public ChecklistItemAsset[] newArray(int size) {
            return new ChecklistItemAsset[size];
        }
    };

    /**
     * Alias names shared by PROJECTION and the Cursor constructor, so the query and the reads
     * cannot drift apart; the prefix keeps navigation_items.id apart from checklist_items.id in
     * the result set.
     */
    private static final String NAVIGATION_ITEM_ID = "navigation_item_id";
    private static final String NAVIGATION_ITEM_RESOURCE_ID = "navigation_item_resource_id";
    private static final String NAVIGATION_ITEM_NAVIGATION_DESTINATION = "navigation_item_navigation_destination";

    /**
     * Joins checklist items to their navigation item. No checklist_id, value, sort_order or
     * timestamp columns are selected, so those fields keep their defaults when an item is built
     * from this projection.
     */
    public static final String[] PROJECTION = {
            "checklist_items.id",
            "checklist_items.display_name",
            "checklist_items.action",
            "navigation_items.id AS " + NAVIGATION_ITEM_ID,
            "navigation_items.resource_id AS " + NAVIGATION_ITEM_RESOURCE_ID,
            "navigation_items.navigation_destination AS " + NAVIGATION_ITEM_NAVIGATION_DESTINATION,
    };

    /**
     * The ID of the checklist that this item belongs to.
     */
    @Expose
    private int checklist_id;

    /**
     * The checklist item's title.
     */
    @Expose
    private String display_name;

    /**
     * The action this checklist item performs.
     */
    @Expose
    private String action;

    /**
     * The value this checklist item stores.
     */
    @Expose
    private int value;

    /**
     * The ID of the navigation item to which the user will be redirected.
     */
    @Expose
    private int navigation_item_id;

    @Expose
    private int sort_order;

    @Expose
    private long created_at;

    @Expose
    private long updated_at;

    /**
     * Starts as an empty NavigationItemAsset so the Cursor constructor can write into it without a
     * null check.
     */
    private NavigationItemAsset navigationItemAsset = new NavigationItemAsset();

    public ChecklistItemAsset() {
        super();
    }

    /**
     * Every column is optional: a name the query did not select gives -1 from getColumnIndex, and
     * that field keeps its default.
     */
    public ChecklistItemAsset(Cursor cursor) {
        super(cursor);

        int index = cursor.getColumnIndex("checklist_id");
        if (index != -1) {
            checklist_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("display_name");
        if (index != -1) {
            display_name = cursor.getString(index);
        }

        index = cursor.getColumnIndex("action");
        if (index != -1) {
            action = cursor.getString(index);
        }

        index = cursor.getColumnIndex("value");
        if (index != -1) {
            value = cursor.getInt(index);
        }

        // The lookup name equals NAVIGATION_ITEM_ID, so with PROJECTION this reads the
        // navigation_items.id alias, and the same value also goes into navigationItemAsset further
        // down.
        index = cursor.getColumnIndex("navigation_item_id");
        if (index != -1) {
            navigation_item_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("sort_order");
        if (index != -1) {
            sort_order = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("created_at");
        if (index != -1) {
            created_at = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("updated_at");
        if (index != -1) {
            updated_at = cursor.getLong(index);
        }

        // These reads fill the embedded navigation item in place; absent columns leave its
        // defaults untouched.
        index = cursor.getColumnIndex(NAVIGATION_ITEM_ID);
        if (index != -1) navigationItemAsset.setId(cursor.getInt(index));

        index = cursor.getColumnIndex(NAVIGATION_ITEM_RESOURCE_ID);
        if (index != -1) navigationItemAsset.setResourceId(cursor.getInt(index));

        index = cursor.getColumnIndex(NAVIGATION_ITEM_NAVIGATION_DESTINATION);
        if (index != -1) navigationItemAsset.setNavigationDestination(cursor.getString(index));
    }

    /**
     * Read order mirrors writeToParcel. navigationItemAsset is not parceled, so the field
     * initializer leaves a fresh, empty NavigationItemAsset in it.
     */
    public ChecklistItemAsset(Parcel in) {
        super(in);
        checklist_id = in.readInt();
        display_name = in.readString();
        action = in.readString();
        value = in.readInt();
        navigation_item_id = in.readInt();
        sort_order = in.readInt();
        created_at = in.readLong();
        updated_at = in.readLong();
    }

    @Override
    public ContentValues getContentValues() {
        // checklist_id is taken as it stands at call time, which is why ChecklistAsset sets it
        // before asking for the insert.
        ContentValues values = super.getContentValues();

        values.put("checklist_id", checklist_id);
        values.put("display_name", display_name);
        values.put("action", action);
        values.put("value", value);
        values.put("navigation_item_id", navigation_item_id);
        values.put("sort_order", sort_order);
        values.put("created_at", created_at);
        values.put("updated_at", updated_at);

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ChecklistItems.CONTENT_URI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        // Removes only this item's row, matched by its id.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{
                        String.valueOf(id)
                })
                .build());
        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        // A single insert built from getContentValues; an item adds no child rows of its own.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());

        return operations;
    }

    public String getAction() {
        return action;
    }

    public int getChecklistId() {
        return checklist_id;
    }

    public long getCreatedAt() {
        return created_at;
    }

    public String getDisplayName() {
        return display_name;
    }

    public NavigationItemAsset getNavigationItemAsset() {
        return navigationItemAsset;
    }

    public int getNavigationItemId() {
        return navigation_item_id;
    }

    public int getSortOrder() {
        return sort_order;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public int getValue() {
        return value;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setChecklistId(int checklistId) {
        this.checklist_id = checklistId;
    }

    public void setCreatedAt(long createdAt) {
        this.created_at = createdAt;
    }

    public void setDisplayName(String displayName) {
        this.display_name = displayName;
    }

    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        this.navigationItemAsset = navigationItemAsset;
    }

    public void setNavigationItemId(int navigationItemId) {
        this.navigation_item_id = navigationItemId;
    }

    public void setSortOrder(int sortOrder) {
        this.sort_order = sortOrder;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updated_at = updatedAt;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Equality compares the base fields, all persisted fields and the embedded navigation item;
     * hashCode hashes the same fields so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ChecklistItemAsset that = (ChecklistItemAsset) o;
        return checklist_id == that.checklist_id &&
                value == that.value &&
                navigation_item_id == that.navigation_item_id &&
                sort_order == that.sort_order &&
                created_at == that.created_at &&
                updated_at == that.updated_at &&
                Objects.equals(display_name, that.display_name) &&
                Objects.equals(action, that.action) &&
                Objects.equals(navigationItemAsset, that.navigationItemAsset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), checklist_id, display_name, action, value, navigation_item_id,
                sort_order, created_at, updated_at, navigationItemAsset);
    }

    /**
     * Order must match the Parcel constructor: eight values follow the base class data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(checklist_id);
        dest.writeString(display_name);
        dest.writeString(action);
        dest.writeInt(value);
        dest.writeInt(navigation_item_id);
        dest.writeInt(sort_order);
        dest.writeLong(created_at);
        dest.writeLong(updated_at);
    }

}
