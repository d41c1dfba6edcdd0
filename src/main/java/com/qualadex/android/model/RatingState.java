/*
 * Represents the user's rating of one rateable asset, identified by rateable_id and rateable_type,
 * moving it between backend JSON, a rating_states row and a Parcel. The rating is a nullable
 * Integer, so an unrated asset stays null in every form. synced is neither a JSON field nor a
 * written column: it is derived from the row's dirty flag when read and only carried through
 * parcels, while setRating changes the rating without touching it.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The user's rating of one asset (a flashcard, an attachment or a discussion comment): rating is
 * null when not rated. kind is the rating scale, e.g. "updown" for votes (1 up, -1 down) or
 * "stars". A rateable id of 0 means not loaded yet.
 */
@Api(path = "rating_states")
public class RatingState extends BaseState {

    @Expose
    private int rateable_id;
    @Expose
    private String rateable_type;
    @Expose
    private String kind;
    /**
     * Boxed so null means not rated; getContentValues and the parcel keep null distinct from 0.
     */
    @Expose
    private Integer rating;

    // Local Dynamic Fields
    private boolean synced;

    public static final Parcelable.Creator<RatingState> CREATOR = new Parcelable.Creator<RatingState>() {
        @Override
        public RatingState createFromParcel(Parcel parcel) {
            return new RatingState(parcel);
        }

        @Override
        public RatingState[] newArray(int size) {
            return new RatingState[size];
        }
    };

    public RatingState() {
        super();
    }

    /**
     * Creates an unrated state for one asset and scale; synced starts false, so isSynced reports
     * false until an instance is read from a row.
     */
    public RatingState(int rateableId, String rateableType, String kind) {
        super();

        this.rateable_id = rateableId;
        this.rateable_type = rateableType;
        this.kind = kind;
    }

    public RatingState(Cursor cursor) {
        super(cursor);

        this.rateable_id = CursorColumns.getInt(cursor, "rateable_id", 0);
        this.rateable_type = CursorColumns.getString(cursor, "rateable_type", null);
        this.kind = CursorColumns.getString(cursor, "kind", null);
        this.rating = CursorColumns.getInteger(cursor, "rating");
        // Inverts the dirty column, passing true as the default so that whenever the default is
        // used the state reads as unsynced; e.g. dirty 0 gives synced true.
        this.synced = !CursorColumns.getBoolean(cursor, "dirty", true);
    }

    protected RatingState(Parcel parcel) {
        super(parcel);

        this.rateable_id = parcel.readInt();
        this.rateable_type = parcel.readString();
        this.kind = parcel.readString();
        // Pairs with writeSerializable in writeToParcel, so a null rating survives the round trip.
        this.rating = (Integer) parcel.readSerializable();
        this.synced = parcel.readInt() == 1;
    }

    /**
     * Adds no dirty column itself, so the synced flag read back later depends on what else writes
     * that column.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("rateable_id", rateable_id);
        contentValues.put("rateable_type", rateable_type);
        contentValues.put("kind", kind);
        contentValues.put("rating", rating);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.RatingStates.CONTENT_URI;
    }

    public int getRateableId() {
        return rateable_id;
    }

    @Nullable
    public Integer getRating() {
        return rating;
    }

    /**
     * True when the stored rating has come from or gone to the backend (no local change waits
     * for upload).
     */
    public boolean isSynced() {
        return synced;
    }

    /**
     * Changes only this object; synced keeps its old value, so isSynced can stay true after a
     * local change until a new instance is read from the row.
     */
    public void setRating(@Nullable Integer rating) {
        this.rating = rating;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(rateable_id);
        dest.writeString(rateable_type);
        dest.writeString(kind);
        dest.writeSerializable(rating);
        dest.writeInt(synced ? 1 : 0);
    }
}
