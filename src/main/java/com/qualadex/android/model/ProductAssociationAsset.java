/*
 * Maps one category-to-asset link between backend JSON (its @Expose fields) and a database row. It
 * reads the row in the Cursor constructor and writes one in getContentValues, each on top of the
 * BaseAsset columns.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * An asset a category holds: a flashcard, topic, attachment or learning module (asset_type and
 * asset_id), in order.
 */
@Api(path = "product_associations")
public class ProductAssociationAsset extends BaseAsset {

    @Expose
    private int category_id;
    @Expose
    private String asset_type;
    @Expose
    private int asset_id;
    /**
     * The column is sort_order, not order (an SQL keyword); the Cursor constructor and
     * getContentValues must both use that name, while JSON keeps the field name order.
     */
    @Expose
    private int order;

    public ProductAssociationAsset() {
        super();
    }

    /**
     * Reads each column with 0 or null as its default; asset_type and asset_id together name the
     * linked asset.
     */
    public ProductAssociationAsset(Cursor cursor) {
        super(cursor);

        this.category_id = CursorColumns.getInt(cursor, "category_id", 0);
        this.asset_type = CursorColumns.getString(cursor, "asset_type", null);
        this.asset_id = CursorColumns.getInt(cursor, "asset_id", 0);
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("category_id", category_id);
        contentValues.put("asset_type", asset_type);
        contentValues.put("asset_id", asset_id);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ProductAssociations.CONTENT_URI;
    }
}
