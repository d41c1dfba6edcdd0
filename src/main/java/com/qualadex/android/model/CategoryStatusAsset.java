/*
 * Maps one category_statuses row to an object. The name is read from a cursor, or is null when the
 * column is absent or NULL. It is written back as ContentValues along with the base fields and
 * stored under the category statuses URI.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A status of a category for the user, e.g. "In Progress" or "Completed".
 */
@Api(path = "category_statuses")
public class CategoryStatusAsset extends BaseAsset {

    @Expose
    private String name;

    public CategoryStatusAsset() {
        super();
    }

    public CategoryStatusAsset(Cursor cursor) {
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
        return DatabaseContract.CategoryStatuses.CONTENT_URI;
    }

    /**
     * These stored names are what CategoryStatus.getInstance matches, case-insensitively, against
     * "Completed" and "In Progress".
     */
    public String getName() {
        return name;
    }
}
