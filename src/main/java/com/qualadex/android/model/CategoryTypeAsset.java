/*
 * Maps one category_types row to an object with a name and a sort position. Both are read from a
 * cursor and written back as ContentValues under the category types URI. A missing or NULL column
 * reads as null or 0.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A kind of category (e.g. flashcard, quiz or attachment categories).
 */
@Api(path = "category_types")
public class CategoryTypeAsset extends BaseAsset {

    @Expose
    private String name;
    /**
     * Named order in JSON but kept in the sort_order column, since ORDER is an SQL reserved word.
     * The cursor constructor and getContentValues both use sort_order.
     */
    @Expose
    private int order;

    public CategoryTypeAsset() {
        super();
    }

    public CategoryTypeAsset(Cursor cursor) {
        super(cursor);

        this.name = CursorColumns.getString(cursor, "name", null);
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", name);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CategoryTypes.CONTENT_URI;
    }

    public String getName() {
        return name;
    }
}
