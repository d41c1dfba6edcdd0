/*
 * Maps one unlock rule between backend JSON and a purchase_order_associations database row,
 * reading it through the Cursor constructor and writing it through getContentValues on top of
 * BaseAsset's columns.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * What owning a purchase order unlocks: a navigation item, a dashboard, a category or a feature,
 * named by asset_type ("NavigationItem", "AppDashboard", "Category", "Feature") and asset_id or, for a
 * feature, name.
 */
@Api(path = "purchase_order_associations")
public class PurchaseOrderAssociationAsset extends BaseAsset {

    /**
     * The id of the purchase order whose ownership unlocks this asset.
     */
    @Expose
    private int purchase_order_id;
    @Expose
    private String asset_type;
    @Expose
    private int asset_id;
    /**
     * Identifies the unlocked thing by name where asset_id does not; both are stored as given,
     * with no check against asset_type here.
     */
    @Expose
    private String name;

    public PurchaseOrderAssociationAsset() {
        super();
    }

    /**
     * Reads each column with 0 or null as its default, so a missing name or asset_type comes back
     * null.
     */
    public PurchaseOrderAssociationAsset(Cursor cursor) {
        super(cursor);

        this.purchase_order_id = CursorColumns.getInt(cursor, "purchase_order_id", 0);
        this.asset_type = CursorColumns.getString(cursor, "asset_type", null);
        this.asset_id = CursorColumns.getInt(cursor, "asset_id", 0);
        this.name = CursorColumns.getString(cursor, "name", null);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("purchase_order_id", purchase_order_id);
        contentValues.put("asset_type", asset_type);
        contentValues.put("asset_id", asset_id);
        contentValues.put("name", name);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PurchaseOrderAssociations.CONTENT_URI;
    }
}
