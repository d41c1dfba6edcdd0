/*
 * Maps a flashcard status between its JSON form, a database cursor row and ContentValues. Beyond
 * what BaseAsset handles, it carries only the name, which it reads from and writes to the name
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
 * A flashcard status the user can mark an answered flashcard with: "Red", "Yellow" or "Green".
 */
@Api(path = "flashcard_statuses")
public class FlashcardStatusAsset extends BaseAsset {

    @Expose
    private String name;

    public FlashcardStatusAsset() {
        super();
    }

    public FlashcardStatusAsset(Cursor cursor) {
        super(cursor);

        // null is the fallback handed to CursorColumns.getString for the name column.
        this.name = CursorColumns.getString(cursor, "name", null);
    }

    @Override
    public ContentValues getContentValues() {
        // The base class fills its shared columns first and the name is added on top, so one
        // ContentValues holds the whole row.
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", name);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.FlashcardStatuses.CONTENT_URI;
    }

    public String getName() {
        return name;
    }
}
