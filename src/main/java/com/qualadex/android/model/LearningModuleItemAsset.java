/*
 * Maps one learning module item between JSON, a cursor row and ContentValues: the module it
 * belongs to, the asset type and id it points at, and its position in sort_order. The class has no
 * getters and adds no Parcel code, so its values are read back only through getContentValues.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * An item of a learning module: a topic, attachment or flashcard (asset_type and asset_id), in order.
 */
@Api(path = "learning_module_items")
public class LearningModuleItemAsset extends BaseAsset {

    /**
     * Id of the owning learning module row.
     */
    @Expose
    private int learning_module_id;
    @Expose
    private String asset_type;
    @Expose
    private int asset_id;
    @Expose
    private int order;

    public LearningModuleItemAsset() {
        super();
    }

    public LearningModuleItemAsset(Cursor cursor) {
        super(cursor);

        this.learning_module_id = CursorColumns.getInt(cursor, "learning_module_id", 0);
        this.asset_type = CursorColumns.getString(cursor, "asset_type", null);
        this.asset_id = CursorColumns.getInt(cursor, "asset_id", 0);
        // sort_order holds the position, while in JSON the key is order; each column has a
        // fallback (0 or null) passed to CursorColumns.
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("learning_module_id", learning_module_id);
        contentValues.put("asset_type", asset_type);
        contentValues.put("asset_id", asset_id);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.LearningModuleItems.CONTENT_URI;
    }
}
