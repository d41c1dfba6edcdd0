/*
 * Maps one grouping item between JSON, a cursor row and ContentValues: the grouping it belongs to,
 * the asset type and id it points at, and its position. The class has no getters and adds no
 * Parcel code, so its values are read back only through getContentValues.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * An item of a grouping: a topic, flashcard or category type (asset_type and asset_id), in order.
 */
@Api(path = "grouping_items")
public class GroupingItemAsset extends BaseAsset {

    /**
     * Id of the owning grouping row; asset_type and asset_id together name the item's target.
     */
    @Expose
    private int grouping_id;
    @Expose
    private String asset_type;
    @Expose
    private int asset_id;
    @Expose
    private int order;

    public GroupingItemAsset() {
        super();
    }

    public GroupingItemAsset(Cursor cursor) {
        super(cursor);

        this.grouping_id = CursorColumns.getInt(cursor, "grouping_id", 0);
        this.asset_type = CursorColumns.getString(cursor, "asset_type", null);
        this.asset_id = CursorColumns.getInt(cursor, "asset_id", 0);
        // The position is read from sort_order and written back there, while the JSON key stays
        // order; 0 or null is the fallback passed for each column.
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("grouping_id", grouping_id);
        contentValues.put("asset_type", asset_type);
        contentValues.put("asset_id", asset_id);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.GroupingItems.CONTENT_URI;
    }
}
