/*
 * Holds one daily answer count, moving it between backend JSON, a questions_answered_counts row
 * and a Parcel; getFormattedDate builds the date key, so a caller can create or match a day's
 * record from a timestamp.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * How many questions the user answered on one day (date "yyyy-MM-dd" in the device's time zone).
 */
@Api(path = "questions_answered_counts")
public class QuestionsAnsweredCountState extends BaseState {

    @Expose
    private String date;
    @Expose
    private int count;

    public QuestionsAnsweredCountState() {
        super();
    }

    /**
     * Stores date as given, with no format check; only text in getFormattedDate's form lines up
     * with keys built from timestamps.
     */
    public QuestionsAnsweredCountState(String date, int count) {
        super();

        this.date = date;
        this.count = count;
    }

    public QuestionsAnsweredCountState(Cursor cursor) {
        super(cursor);

        this.date = CursorColumns.getString(cursor, "date", null);
        this.count = CursorColumns.getInt(cursor, "count", 0);
    }

    /**
     * The day of a time in milliseconds, as the date column holds it, e.g. "2024-03-09".
     */
    @NonNull
    public static String getFormattedDate(long timeInMillis) {
        // Uses the device's default time zone, so a time just after local midnight falls on the
        // new local day even while UTC is still on the previous one; Locale.US keeps the digits
        // ASCII in any locale. Each call makes its own formatter, so no SimpleDateFormat, a class
        // that is not thread-safe, is shared.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeInMillis));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("date", date);
        contentValues.put("count", count);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.QuestionsAnsweredCounts.CONTENT_URI;
    }

    public int getCount() {
        return count;
    }

    public String getDate() {
        return date;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(date);
        dest.writeInt(count);
    }
}
