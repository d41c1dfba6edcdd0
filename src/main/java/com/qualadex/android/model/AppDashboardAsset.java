/*
 * Maps a dashboard between backend JSON, its database row and the object. The cursor constructor
 * reads the name and two flags, and getContentValues writes them back under the same column names
 * on top of the base id column.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A dashboard of widgets. One dashboard is the home screen (is_home); one hidden until purchase
 * shows only to users who own it.
 */
@Api(path = "app_dashboards")
@AssetType(type = "AppDashboard")
public class AppDashboardAsset extends BaseAsset {

    @Expose
    private String name;
    @Expose
    private boolean hidden_show_on_purchase;
    @Expose
    private boolean is_home;

    public AppDashboardAsset() {
        super();
    }

    public AppDashboardAsset(Cursor cursor) {
        super(cursor);

        this.name = CursorColumns.getString(cursor, "name", null);
        // Both flags are read with false as the fallback value, so a row read that way is treated
        // as not hidden-until-purchase and not the home dashboard.
        this.hidden_show_on_purchase = CursorColumns.getBoolean(cursor, "hidden_show_on_purchase", false);
        this.is_home = CursorColumns.getBoolean(cursor, "is_home", false);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", name);
        // Boolean values go through ContentValues; SQLite has no boolean type, so they are kept as
        // the integers 1 or 0.
        contentValues.put("hidden_show_on_purchase", hidden_show_on_purchase);
        contentValues.put("is_home", is_home);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AppDashboards.CONTENT_URI;
    }

    public String getName() {
        return name;
    }

    public boolean getHiddenShowOnPurchase() {
        return hidden_show_on_purchase;
    }
}
