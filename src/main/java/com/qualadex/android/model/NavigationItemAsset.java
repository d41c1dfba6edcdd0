/*
 * Maps a navigation item between JSON, a cursor row, ContentValues and a Parcel. The stored fields
 * name the item, its group, its destination, the resource that destination reads, its position and
 * two icon numbers. purchased and the extra bundle exist only on the device: both travel in the
 * parcel and neither reaches the database. Of the two, only purchased takes part in equals and
 * hashCode.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;

import java.util.Objects;

/**
 * One entry of a navigation group: a name and where it leads (navigation_destination plus the
 * resource id that destination reads). The extra bundle carries screen arguments and travels
 * with the parcel.
 */
@Api(path = "navigation_items")
@AssetType(type = "NavigationItem")
public class NavigationItemAsset extends BaseAsset {

    @Expose
    private int navigation_group_id;
    @Expose
    private String name;
    @Expose
    private int resource_id;
    @Expose
    private String navigation_destination;
    @Expose
    private int order;
    @Expose
    private int navigation_icon_id;
    @Expose
    private int active_navigation_icon_id;

    // Local Dynamic Fields
    private boolean purchased;
    /**
     * Starts empty, so an item built by the default, cursor or copy constructor always has a
     * bundle; the Parcel constructor replaces it with the one read back.
     */
    private Bundle extraBundle = new Bundle();

    /**
     * Rebuilds an item through the protected Parcel constructor, bundle included.
     */
    public static final Parcelable.Creator<NavigationItemAsset> CREATOR = new Parcelable.Creator<NavigationItemAsset>() {
        @Override
        public NavigationItemAsset createFromParcel(Parcel parcel) {
            return new NavigationItemAsset(parcel);
        }

        @Override
        public NavigationItemAsset[] newArray(int size) {
            return new NavigationItemAsset[size];
        }
    };

    public NavigationItemAsset() {
        super();
    }

    /**
     * A copy with its own copy of the extra bundle, so changing the copy leaves the original as it
     * was.
     */
    public NavigationItemAsset(@NonNull NavigationItemAsset other) {
        // Starts from a blank base object; of the base fields, only id is copied below.
        super();

        this.id = other.id;
        this.navigation_group_id = other.navigation_group_id;
        this.name = other.name;
        this.resource_id = other.resource_id;
        this.navigation_destination = other.navigation_destination;
        this.order = other.order;
        this.navigation_icon_id = other.navigation_icon_id;
        this.active_navigation_icon_id = other.active_navigation_icon_id;
        this.purchased = other.purchased;
        // new Bundle(Bundle) copies the mappings at the top level only, so a nested Bundle or
        // other mutable value inside is still shared with the original.
        this.extraBundle = new Bundle(other.extraBundle);
    }

    /**
     * The first five columns are read only when present. getColumnIndex returns -1 for a column
     * missing from the projection, and the field then keeps its default (0 or null) rather than
     * reading index -1. The icon ids go through CursorColumns with 0 as the fallback.
     */
    public NavigationItemAsset(Cursor cursor) {
        super(cursor);

        int index = cursor.getColumnIndex("navigation_group_id");
        if (index != -1) {
            this.navigation_group_id = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("name");
        if (index != -1) {
            this.name = cursor.getString(index);
        }
        index = cursor.getColumnIndex("resource_id");
        if (index != -1) {
            this.resource_id = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("navigation_destination");
        if (index != -1) {
            this.navigation_destination = cursor.getString(index);
        }
        index = cursor.getColumnIndex("sort_order");
        if (index != -1) {
            this.order = cursor.getInt(index);
        }
        this.navigation_icon_id = CursorColumns.getInt(cursor, "navigation_icon_id", 0);
        this.active_navigation_icon_id = CursorColumns.getInt(cursor, "active_navigation_icon_id", 0);
    }

    /**
     * Reads in the order writeToParcel writes. The bundle is read with this class's class loader
     * so that Parcelable values inside it can be rebuilt.
     */
    protected NavigationItemAsset(Parcel parcel) {
        super(parcel);

        this.navigation_group_id = parcel.readInt();
        this.name = parcel.readString();
        this.resource_id = parcel.readInt();
        this.navigation_destination = parcel.readString();
        this.order = parcel.readInt();
        this.navigation_icon_id = parcel.readInt();
        this.active_navigation_icon_id = parcel.readInt();
        // purchased was written as 1 or 0, so any value other than 1 reads back as false.
        this.purchased = parcel.readInt() == 1;
        this.extraBundle = parcel.readBundle(getClass().getClassLoader());
    }

    /**
     * Only the stored columns are added; purchased and the bundle stay on the device.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("navigation_group_id", navigation_group_id);
        contentValues.put("name", name);
        contentValues.put("resource_id", resource_id);
        contentValues.put("navigation_destination", navigation_destination);
        contentValues.put("sort_order", order);
        contentValues.put("navigation_icon_id", navigation_icon_id);
        contentValues.put("active_navigation_icon_id", active_navigation_icon_id);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.NavigationItems.CONTENT_URI;
    }

    @NonNull
    /**
     * The id of the asset this item was opened from (e.g. a learning module), as the extra
     * "key_extra_source" holds it; null when none.
     */
    public String getExtraSource() {
        // Bundle.getString also returns null when the value under the key is not a String.
        return getExtraBundle().getString("key_extra_source");
    }

    /**
     * Returns the live bundle, not a copy. Changes made through it travel with writeToParcel and
     * into copies made later by the copy constructor.
     */
    public Bundle getExtraBundle() {
        return extraBundle;
    }

    /**
     * The icon of the item when selected: a number naming the drawable "nav_icon_<id>" (0 none).
     */
    public int getActiveNavigationIconId() {
        return active_navigation_icon_id;
    }

    public String getName() {
        return name;
    }

    public int getNavigationGroupId() {
        return navigation_group_id;
    }

    /**
     * The icon of the item: a number naming the drawable "nav_icon_<id>" (0 none).
     */
    public int getNavigationIconId() {
        return navigation_icon_id;
    }

    public String getNavigationDestination() {
        return navigation_destination;
    }

    public int getResourceId() {
        return resource_id;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNavigationDestination(String navigationDestination) {
        this.navigation_destination = navigationDestination;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public void setResourceId(int resourceId) {
        this.resource_id = resourceId;
    }

    /**
     * The extra bundle takes no part in equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // NavigationItemAsset.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        NavigationItemAsset that = (NavigationItemAsset) o;
        // The icon ids are not compared, so items that differ only in their icons are equal.
        return navigation_group_id == that.navigation_group_id &&
                resource_id == that.resource_id &&
                order == that.order &&
                purchased == that.purchased &&
                Objects.equals(name, that.name) &&
                Objects.equals(navigation_destination, that.navigation_destination);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with super.hashCode standing for
        // super.equals.
        return Objects.hash(super.hashCode(), navigation_group_id, name, resource_id, navigation_destination, order, purchased);
    }

    @Override
    public String toString() {
        // Shows only id, name, destination and resource id.
        return "NavigationItemAsset{id=" + id + ", name=" + name + ", destination=" + navigation_destination
                + ", resourceId=" + resource_id + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, matching super(parcel) in the Parcel constructor.
        super.writeToParcel(dest, flags);

        dest.writeInt(navigation_group_id);
        dest.writeString(name);
        dest.writeInt(resource_id);
        dest.writeString(navigation_destination);
        dest.writeInt(order);
        dest.writeInt(navigation_icon_id);
        dest.writeInt(active_navigation_icon_id);
        // Written as 1 or 0 because the constructor reads it back with readInt() == 1.
        dest.writeInt(purchased ? 1 : 0);
        // The bundle goes last, matching the constructor's final readBundle.
        dest.writeBundle(extraBundle);
    }
}
