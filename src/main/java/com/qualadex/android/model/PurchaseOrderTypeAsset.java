/*
 * Maps a purchase order type's name between backend JSON, a purchase_order_types row (read by the
 * Cursor constructor, written by getContentValues) and callers through getName;
 * PurchaseOrderAsset's PROJECTION reads this name by type id.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A kind of purchase order, e.g. "Subscription", "Tiered Pricing", "Add On" or "Extension".
 */
@Api(path = "purchase_order_types")
public class PurchaseOrderTypeAsset extends BaseAsset {

    @Expose
    private String name;

    public PurchaseOrderTypeAsset() {
        super();
    }

    /**
     * name passes null as its default, so getName can return null.
     */
    public PurchaseOrderTypeAsset(Cursor cursor) {
        super(cursor);

        this.name = CursorColumns.getString(cursor, "name", null);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", name);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PurchaseOrderTypes.CONTENT_URI;
    }

    public String getName() {
        return name;
    }
}
