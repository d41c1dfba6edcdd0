/*
 * Moves the signed-in user's profile and login tokens between the backend, the local user table
 * and ContentValues. The cursor constructor reads each column only when the cursor has it, so a
 * projection with fewer columns leaves the other fields at their Java defaults (null, 0 or false)
 * instead of failing. getContentValues always writes every field back on top of the base values.
 * The getters expose the tokens and profile fields to callers.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The signed-in user as the backend returns it, with the authentication token that later
 * requests send. Stored in the "user" table; the active user's id is kept by UserHelper.
 */
@Api(path = "user")
public class UserAsset extends BaseAsset {

    @Expose
    private String email;
    @Expose
    private String first_name;
    @Expose
    private String authentication_token;
    @Expose
    private String facebook_authentication_token;
    @Expose
    private String google_authentication_token;
    @Expose
    private String classification;
    @Expose
    private int classification_id;
    @Expose
    private boolean previewer;

    public UserAsset() {
        super();
    }

    public UserAsset(Cursor cursor) {
        super(cursor);

        // getColumnIndex returns -1 for a column the cursor does not contain, and each read below
        // is guarded by that check.
        int index = cursor.getColumnIndex("email");
        if (index != -1) {
            this.email = cursor.getString(index);
        }
        index = cursor.getColumnIndex("first_name");
        if (index != -1) {
            this.first_name = cursor.getString(index);
        }
        index = cursor.getColumnIndex("authentication_token");
        if (index != -1) {
            this.authentication_token = cursor.getString(index);
        }
        index = cursor.getColumnIndex("facebook_authentication_token");
        if (index != -1) {
            this.facebook_authentication_token = cursor.getString(index);
        }
        index = cursor.getColumnIndex("google_authentication_token");
        if (index != -1) {
            this.google_authentication_token = cursor.getString(index);
        }
        index = cursor.getColumnIndex("classification");
        if (index != -1) {
            this.classification = cursor.getString(index);
        }
        index = cursor.getColumnIndex("classification_id");
        if (index != -1) {
            this.classification_id = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("previewer");
        if (index != -1) {
            // previewer is stored as an integer, and only exactly 1 reads as true, so 0 or any
            // other number reads as false. getContentValues puts the boolean, which SQLite stores
            // as 1 or 0, so the value round-trips.
            this.previewer = cursor.getInt(index) == 1;
        }
    }

    @Override
    public ContentValues getContentValues() {
        // Writes all eight fields even when the cursor that built this object lacked some of them,
        // so a partially read instance carries its defaults (null, 0, false) into these values.
        ContentValues contentValues = super.getContentValues();
        contentValues.put("email", email);
        contentValues.put("first_name", first_name);
        contentValues.put("authentication_token", authentication_token);
        contentValues.put("facebook_authentication_token", facebook_authentication_token);
        contentValues.put("google_authentication_token", google_authentication_token);
        contentValues.put("classification", classification);
        contentValues.put("classification_id", classification_id);
        contentValues.put("previewer", previewer);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.User.CONTENT_URI;
    }

    public String getAuthenticationToken() {
        return authentication_token;
    }

    public String getClassification() {
        return classification;
    }

    public int getClassificationId() {
        return classification_id;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookAuthenticationToken() {
        return facebook_authentication_token;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getGoogleAuthenticationToken() {
        return google_authentication_token;
    }
}
