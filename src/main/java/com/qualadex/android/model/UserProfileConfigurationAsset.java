/*
 * Maps one profile field definition between the backend and the local UserProfileConfigurations
 * table. The cursor constructor reads name and user_profile_column_name on top of the base
 * columns, and getContentValues writes both back.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * A field of the user profile: its name and the user_profile_states column it is stored under.
 */
@Api(path = "user_profile_configurations")
public class UserProfileConfigurationAsset extends BaseAsset {

    @Expose
    private String name;
    @Expose
    private String user_profile_column_name;

    public UserProfileConfigurationAsset() {
        super();
    }

    public UserProfileConfigurationAsset(Cursor cursor) {
        super(cursor);

        // Both strings pass null as the default to CursorColumns, so callers of getName and
        // getUserProfileColumnName must allow for null.
        this.name = CursorColumns.getString(cursor, "name", null);
        this.user_profile_column_name = CursorColumns.getString(cursor, "user_profile_column_name", null);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", name);
        contentValues.put("user_profile_column_name", user_profile_column_name);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserProfileConfigurations.CONTENT_URI;
    }

    public String getName() {
        return name;
    }

    public String getUserProfileColumnName() {
        return user_profile_column_name;
    }
}
