/*
 * Holds one named product variable as text, moving it between backend JSON, a database row (Cursor
 * constructor and getContentValues) and callers through its two getters; the value stays a string
 * here and any conversion is left to the reader.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A product variable from the backend: a name and its value as text (AssetHelper.loadProductVar
 * reads it as the type of the caller's default).
 */
@Api(path = "product_vars")
public class ProductVarAsset extends BaseAsset {

    @Expose
    private String name;
    @Expose
    private String value;

    public ProductVarAsset() {
        super();
    }

    /**
     * Both columns pass null as their default, so callers of getName and getValue must allow null.
     */
    public ProductVarAsset(Cursor cursor) {
        super(cursor);

        this.name = CursorColumns.getString(cursor, "name", null);
        this.value = CursorColumns.getString(cursor, "value", null);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", name);
        contentValues.put("value", value);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ProductVars.CONTENT_URI;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
