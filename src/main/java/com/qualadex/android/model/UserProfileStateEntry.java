/*
 * Holds one user profile value as a column name and a string, built either by the app through the
 * two-argument constructor or from a cursor. It is written to the local UserProfileStates table
 * and to parcels. Values are always kept as strings, and getValueAsDate interprets one as a date
 * only when asked.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One value of the user profile, stored under the column name its configuration gives (e.g. the
 * test date as "yyyy-MM-dd").
 */
@Api(path = "user_profile_states")
public class UserProfileStateEntry extends BaseState {

    @Expose
    private String column_name;
    @Expose
    private String value;

    public UserProfileStateEntry() {
        super();
    }

    public UserProfileStateEntry(String columnName, String value) {
        super();

        this.column_name = columnName;
        this.value = value;
    }

    public UserProfileStateEntry(Cursor cursor) {
        super(cursor);

        this.column_name = CursorColumns.getString(cursor, "column_name", null);
        this.value = CursorColumns.getString(cursor, "value", null);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("column_name", column_name);
        contentValues.put("value", value);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserProfileStates.CONTENT_URI;
    }

    public String getValue() {
        return value;
    }

    /**
     * The value read as a "yyyy-MM-dd" date (local midnight); null when it is not one.
     */
    @Nullable
    public Date getValueAsDate() {
        if (value == null) {
            return null;
        }
        try {
            // Creating a formatter on each call keeps SimpleDateFormat's mutable state out of
            // reach of concurrent callers. Locale.US keeps digit and separator handling
            // independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Strict parsing rejects out-of-range parts instead of rolling them over: a month of
            // 13 throws ParseException and yields null, rather than becoming January of the next
            // year.
            format.setLenient(false);
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(column_name);
        dest.writeString(value);
    }
}
