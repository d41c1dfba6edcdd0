/*
 * Maps a navigation group between JSON, a cursor row and ContentValues. Beyond the base fields it
 * carries only a name, which it reads from and writes to the name column.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A named list of navigation items, e.g. "dashboard_nav" for the bottom navigation.
 */
@Api(path = "navigation_groups")
public class NavigationGroupAsset extends BaseAsset {

    @Expose
    private String name;

    public NavigationGroupAsset() {
        super();
    }

    public NavigationGroupAsset(Cursor cursor) {
        super(cursor);

        // null is the fallback handed to CursorColumns.getString for the name.
        this.name = CursorColumns.getString(cursor, "name", null);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        // Added on top of the base values so that one ContentValues holds the whole row.
        contentValues.put("name", name);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.NavigationGroups.CONTENT_URI;
    }

    public String getName() {
        return name;
    }
}
