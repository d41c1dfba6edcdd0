/*
 * Maps a catalog section between backend JSON, database rows and the object. The cursor
 * constructor and getContentValues read and write the title and position on top of the base id
 * column.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A titled section of the catalog home page, in order.
 */
@Api(path = "catalog_sections")
public class CatalogSectionAsset extends BaseAsset {

    @Expose
    private String title;
    /**
     * Called "order" in JSON but kept in the column sort_order; both mapping methods must use that
     * name, and 0 is the fallback when reading.
     */
    @Expose
    private int order;

    public CatalogSectionAsset() {
        super();
    }

    public CatalogSectionAsset(Cursor cursor) {
        super(cursor);

        this.title = CursorColumns.getString(cursor, "title", null);
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("title", title);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CatalogSections.CONTENT_URI;
    }

    public String getTitle() {
        return title;
    }
}
