/*
 * Holds one link between a flashcard and another asset, named by a type string and an id, so one
 * table can point at several kinds of asset. The cursor constructor and getContentValues map the
 * same six fields on top of the base id column and must use matching column names. Nothing here
 * turns asset_type and asset_id into the linked asset itself.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * An asset associated with a flashcard (asset_type and asset_id), shown in one context of the
 * flashcard ("question", "rationale", "exhibit") with a display type and in order.
 */
@Api(path = "asset_associations")
public class AssetAssociationAsset extends BaseAsset {

    @Expose
    private int flashcard_id;
    @Expose
    private String asset_type;
    @Expose
    private int asset_id;
    @Expose
    private String context;
    @Expose
    private String display_type;
    /**
     * Called "order" in JSON but stored in the column sort_order; both the cursor constructor and
     * getContentValues use that column name.
     */
    @Expose
    private int order;

    public AssetAssociationAsset() {
        super();
    }

    public AssetAssociationAsset(Cursor cursor) {
        super(cursor);

        // Numeric columns use 0 as the fallback, so a link read without a flashcard or asset id
        // carries id 0.
        this.flashcard_id = CursorColumns.getInt(cursor, "flashcard_id", 0);
        this.asset_type = CursorColumns.getString(cursor, "asset_type", null);
        this.asset_id = CursorColumns.getInt(cursor, "asset_id", 0);
        this.context = CursorColumns.getString(cursor, "context", null);
        this.display_type = CursorColumns.getString(cursor, "display_type", null);
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("flashcard_id", flashcard_id);
        contentValues.put("asset_type", asset_type);
        contentValues.put("asset_id", asset_id);
        contentValues.put("context", context);
        contentValues.put("display_type", display_type);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AssetAssociations.CONTENT_URI;
    }
}
