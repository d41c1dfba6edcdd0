/*
 * Maps a grouping between JSON (the @Expose fields), a database row (Cursor in, ContentValues out)
 * and a Parcel, and serves as a card through CardState. Two projections list the columns for full
 * rows and for card rows. The state and the assets list are local only and neither is written to
 * ContentValues. The assets list is not parceled either, so a grouping that crosses a Parcel
 * arrives with a fresh empty list, while its state survives.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.R;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * A grouping of content: a quiz ("Quiz"), a case study, a progress view, or the tabs of an asset
 * tray (child groupings of parent_id). Its items (topics, flashcards, category types) are rows of
 * grouping_items. As a card it shows its completion time and progress state.
 */
@Api(path = "groupings")
@AssetType(type = "Grouping")
public class GroupingAsset extends BaseAsset implements CardState {

    /**
     * Columns for a full row, each qualified with the table name so a joined query stays
     * unambiguous; the order field lives in sort_order.
     */
    public static final String[] PROJECTION = {
            "groupings.id",
            "groupings.name",
            "groupings.description",
            "groupings.grouping_type",
            "groupings.parent_id",
            "groupings.category_type_id",
            "groupings.completion_time",
            "groupings.sort_order"
    };

    /**
     * Columns for a card (id, type and completion time), each aliased with a groupings_ prefix so
     * the names stay distinct beside other tables' columns in one cursor.
     */
    public static final String[] PROJECTION_CARDS = {
            "groupings.id AS groupings_id",
            "groupings.grouping_type AS groupings_grouping_type",
            "groupings.completion_time AS groupings_completion_time"
    };

    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private String grouping_type;
    /**
     * Id of the parent grouping; 0 is the fallback the cursor constructor passes when reading it.
     */
    @Expose
    private int parent_id;
    @Expose
    private int category_type_id;
    @Expose
    private int completion_time;
    /**
     * Kept in the sort_order column because ORDER is an SQL keyword; the JSON key stays order.
     */
    @Expose
    private int order;

    // Local Dynamic Fields
    private ArrayList<? extends BaseAsset> assets = new ArrayList<>();
    /**
     * Progress state shown on the card and set through setState; it is parceled but never stored
     * in the database.
     */
    private int state;

    /**
     * Rebuilds a grouping through the protected Parcel constructor, which reads the fields back in
     * the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<GroupingAsset> CREATOR = new Parcelable.Creator<GroupingAsset>() {
        @Override
        public GroupingAsset createFromParcel(Parcel parcel) {
            return new GroupingAsset(parcel);
        }

        @Override
        public GroupingAsset[] newArray(int size) {
            return new GroupingAsset[size];
        }
    };

    public GroupingAsset() {
        super();
    }

    /**
     * A copy of the stored fields and the state; the assets are shared.
     */
    public GroupingAsset(GroupingAsset other) {
        // Starts from a blank base object; of the base fields, only id is copied below.
        super();

        this.id = other.id;
        this.name = other.name;
        this.description = other.description;
        this.grouping_type = other.grouping_type;
        this.parent_id = other.parent_id;
        this.category_type_id = other.category_type_id;
        this.completion_time = other.completion_time;
        this.order = other.order;
        this.assets = other.assets;
        this.state = other.state;
    }

    /**
     * Reads each column by name, with null or 0 as the fallback passed to CursorColumns; state and
     * assets keep their defaults of 0 and an empty list.
     */
    public GroupingAsset(Cursor cursor) {
        super(cursor);

        this.name = CursorColumns.getString(cursor, "name", null);
        this.description = CursorColumns.getString(cursor, "description", null);
        this.grouping_type = CursorColumns.getString(cursor, "grouping_type", null);
        this.parent_id = CursorColumns.getInt(cursor, "parent_id", 0);
        this.category_type_id = CursorColumns.getInt(cursor, "category_type_id", 0);
        this.completion_time = CursorColumns.getInt(cursor, "completion_time", 0);
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
    }

    /**
     * Reads after super(parcel) in exactly the order writeToParcel writes after
     * super.writeToParcel. A new field must go at the same position in both methods, or every
     * later value is read from the wrong slot.
     */
    protected GroupingAsset(Parcel parcel) {
        super(parcel);

        this.name = parcel.readString();
        this.description = parcel.readString();
        this.grouping_type = parcel.readString();
        this.parent_id = parcel.readInt();
        this.category_type_id = parcel.readInt();
        this.completion_time = parcel.readInt();
        this.order = parcel.readInt();
        this.state = parcel.readInt();
    }

    /**
     * Writes the stored columns on top of the base values; state and assets are left out, so they
     * never reach the database.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", name);
        contentValues.put("description", description);
        contentValues.put("grouping_type", grouping_type);
        contentValues.put("parent_id", parent_id);
        contentValues.put("category_type_id", category_type_id);
        contentValues.put("completion_time", completion_time);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Groupings.CONTENT_URI;
    }

    /**
     * Returns the list itself, not a copy. Because its element type is a wildcard (? extends
     * BaseAsset), callers can read from it but the compiler rejects adding anything other than
     * null.
     */
    public ArrayList<? extends BaseAsset> getAssets() {
        return assets;
    }

    @Override
    public String getCardLabel() {
        return name;
    }

    @Override
    public int getCompletionTime() {
        return completion_time;
    }

    public String getGroupingType() {
        return grouping_type;
    }

    /**
     * The same drawable for every grouping, whatever its grouping_type.
     */
    @Override
    public int getIcon() {
        return R.drawable.ic_asset_description_ics;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * Stores the caller's list without copying it, so later changes to that list show up here and
     * in any copy made with the copy constructor.
     */
    public void setAssets(ArrayList<? extends BaseAsset> assets) {
        this.assets = assets;
    }

    public void setCompletionTime(int completionTime) {
        this.completion_time = completionTime;
    }

    public void setGroupingType(String groupingType) {
        this.grouping_type = groupingType;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The write order must mirror the Parcel constructor's read order; assets are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(grouping_type);
        dest.writeInt(parent_id);
        dest.writeInt(category_type_id);
        dest.writeInt(completion_time);
        dest.writeInt(order);
        dest.writeInt(state);
    }
}
