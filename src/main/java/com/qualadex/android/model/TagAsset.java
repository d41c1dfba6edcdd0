/*
 * Maps a tag between its Gson-exposed name and the local tags table. The cursor constructor reads
 * the name column on top of the base columns, and getContentValues adds name to the base values
 * for the row at Tags.CONTENT_URI.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A tag the user can put on assets, e.g. the favourites tag.
 */
@Api(path = "tags")
public class TagAsset extends BaseAsset {

    @Expose
    private String name;

    public TagAsset() {
        super();
    }

    public TagAsset(Cursor cursor) {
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
        return DatabaseContract.Tags.CONTENT_URI;
    }

    public String getName() {
        return name;
    }
}
