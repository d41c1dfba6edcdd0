/*
 * Moves attachment data among backend JSON, database rows, parcels and the UI. Rows come in two
 * shapes: PROJECTION selects plain attachment columns, while getCardsProjection aliases each
 * column with "attachments_" so it can sit beside other tables in one cards query. The cursor
 * constructor's prefixed flag must match the projection used. Playback state is read from the same
 * row into an AttachmentState, whereas the rating state is only created locally or set by a
 * caller. getContentValues stores only the attachment's own columns; both states are kept in their
 * own tables.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;

import org.apache.commons.lang3.ArrayUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A file of the course: an image, a document, audio or video, with its content type, its URLs
 * and (audio/video) its duration in milliseconds. Joined rows read it from "attachments_*"
 * columns and its playback state from "attachment_states_*".
 */
@Api(path = "attachments")
@AssetType(type = "Attachment")
public class AttachmentAsset extends DescriptionAsset {

    @Expose
    private String name;
    @Expose
    private String content_content_type;
    @Expose
    private String content_meta;
    @Expose
    private String url;
    @Expose
    private String small_content_url;
    @Expose
    private String large_content_url;
    @Expose
    private String small_preserved_ratio_url;
    @Expose
    private String large_custom_preview_url;
    /**
     * Read with 0 as the fallback, so an attachment with no stored duration reports 0.
     */
    @Expose
    private long duration;

    // Local Dynamic Fields
    private AttachmentState attachmentState;
    /**
     * This field is never written to a parcel or to content values, so it lives only in this
     * object; getRatingState creates it on demand.
     */
    private RatingState ratingState;

    /**
     * Selects the attachment's own columns for a query that joins attachment_states. The state
     * columns are aliased with "attachment_states_" so fromJoinedColumns can find them. The
     * derived columns from getDerivedProjection follow with an empty prefix, and ArrayUtils.addAll
     * returns one new array holding both parts in order.
     */
    public static final String[] PROJECTION = ArrayUtils.addAll(new String[]{
            "attachments.id",
            "attachments.name",
            "attachments.description",
            "attachments.content_source_id",
            "attachments.difficulty_lower_bound_label",
            "attachments.content_content_type",
            "attachments.content_meta",
            "attachments.url",
            "attachments.small_content_url",
            "attachments.large_content_url",
            "attachments.small_preserved_ratio_url",
            "attachments.large_custom_preview_url",
            "attachments.duration",
            "attachment_states.elapsed_seconds AS attachment_states_elapsed_seconds",
            "attachment_states.current_timestamp AS attachment_states_current_timestamp"
    }, getDerivedProjection("attachments", "Attachment", ""));

    /**
     * Rebuilds an attachment through the Parcel constructor, which reads fields in exactly the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<AttachmentAsset> CREATOR = new Parcelable.Creator<AttachmentAsset>() {
        @Override
        public AttachmentAsset createFromParcel(Parcel parcel) {
            return new AttachmentAsset(parcel);
        }

        @Override
        public AttachmentAsset[] newArray(int size) {
            return new AttachmentAsset[size];
        }
    };

    /**
     * The attachment columns of a cards query, aliased "attachments_<column>".
     */
    public static String[] getCardsProjection(String userId) {
        // Unlike PROJECTION, every attachment column here is aliased with "attachments_", so rows
        // selected this way need the cursor constructor with prefixed set to true. content_meta
        // and elapsed_seconds are not selected here.
        return ArrayUtils.addAll(new String[]{
                "attachments.id AS attachments_id",
                "attachments.name AS attachments_name",
                "attachments.description AS attachments_description",
                "attachments.content_source_id AS attachments_content_source_id",
                "attachments.difficulty_lower_bound_label AS attachments_difficulty_lower_bound_label",
                "attachments.content_content_type AS attachments_content_content_type",
                "attachments.url AS attachments_url",
                "attachments.small_content_url AS attachments_small_content_url",
                "attachments.large_content_url AS attachments_large_content_url",
                "attachments.small_preserved_ratio_url AS attachments_small_preserved_ratio_url",
                "attachments.large_custom_preview_url AS attachments_large_custom_preview_url",
                "attachments.duration AS attachments_duration",
                "attachment_states.current_timestamp AS attachment_states_current_timestamp"
        }, getDerivedProjection("attachments", "Attachment", "attachments_"));
    }

    public AttachmentAsset() {
        super();
    }

    /**
     * Pass prefixed as true for rows selected with getCardsProjection's aliases and false for rows
     * selected with PROJECTION.
     */
    public AttachmentAsset(Cursor cursor, boolean prefixed) {
        super(cursor, prefixed);

        this.name = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "attachments", "name"), null);
        this.content_content_type = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "attachments", "content_content_type"), null);
        this.content_meta = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "attachments", "content_meta"), null);
        this.url = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "attachments", "url"), null);
        this.small_content_url = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "attachments", "small_content_url"), null);
        this.large_content_url = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "attachments", "large_content_url"), null);
        this.small_preserved_ratio_url = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "attachments", "small_preserved_ratio_url"), null);
        this.large_custom_preview_url = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "attachments", "large_custom_preview_url"), null);
        this.duration = CursorColumns.getLong(cursor, CursorColumns.name(prefixed, "attachments", "duration"), 0);
        // Both projections alias the state columns as "attachment_states_", so the state is read
        // without the prefixed flag. The id filled in by the superclass constructor becomes the
        // state's attachment id, so every attachment read from a cursor has a non-null state.
        this.attachmentState = AttachmentState.fromJoinedColumns(cursor, id);
    }

    /**
     * Reads fields in the same order writeToParcel writes them, after the superclass fields.
     * ratingState is not in the parcel, so a rebuilt attachment has no rating state until
     * getRatingState or setRatingState is called.
     */
    protected AttachmentAsset(Parcel parcel) {
        super(parcel);

        this.name = parcel.readString();
        this.content_content_type = parcel.readString();
        this.content_meta = parcel.readString();
        this.url = parcel.readString();
        this.small_content_url = parcel.readString();
        this.large_content_url = parcel.readString();
        this.small_preserved_ratio_url = parcel.readString();
        this.large_custom_preview_url = parcel.readString();
        this.duration = parcel.readLong();
        // A null state written by writeToParcel comes back as null here, and getAttachmentState
        // fills it in later; the AttachmentState class loader is needed to rebuild the nested
        // object.
        this.attachmentState = parcel.readParcelable(AttachmentState.class.getClassLoader());
    }

    @Override
    String getTable() {
        // Names the table whose columns this asset reads, matching the "attachments." prefix used
        // in both projections.
        return "attachments";
    }

    @Override
    public ContentValues getContentValues() {
        // Only the attachment's own columns are written: the playback and rating states are stored
        // through their own URIs and are not part of this row.
        ContentValues contentValues = super.getContentValues();
        contentValues.put("name", name);
        contentValues.put("content_content_type", content_content_type);
        contentValues.put("content_meta", content_meta);
        contentValues.put("url", url);
        contentValues.put("small_content_url", small_content_url);
        contentValues.put("large_content_url", large_content_url);
        contentValues.put("small_preserved_ratio_url", small_preserved_ratio_url);
        contentValues.put("large_custom_preview_url", large_custom_preview_url);
        contentValues.put("duration", duration);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Attachments.CONTENT_URI;
    }

    /**
     * Never null: an attachment never played has a state with no timestamp.
     */
    @NonNull
    public AttachmentState getAttachmentState() {
        // Lazily creates the state for attachments built without a cursor, such as by the no-arg
        // constructor or from a parcel that held no state. The new state is kept, so later calls
        // return and update the same object.
        if (attachmentState == null) {
            attachmentState = new AttachmentState();
            // Without this step the new state would carry attachment id 0 instead of this
            // attachment's id.
            attachmentState.setAttachmentId(id);
        }
        return attachmentState;
    }

    public String getContentContentType() {
        return content_content_type;
    }

    /**
     * The preview image: the small image keeping its ratio, else the small content, else the
     * custom preview.
     */
    @Override
    public String getDisplayAttachmentUrl() {
        // TextUtils.isEmpty treats null and "" alike. For example, if small_preserved_ratio_url is
        // "" and small_content_url is "a.png", the result is "a.png".
        if (!TextUtils.isEmpty(small_preserved_ratio_url)) {
            return small_preserved_ratio_url;
        }
        // When both small URLs are empty, the custom preview URL is returned as is, and it may
        // itself be null or empty.
        return !TextUtils.isEmpty(small_content_url) ? small_content_url : large_custom_preview_url;
    }

    @Override
    public String getDisplayTitle() {
        return name;
    }

    public long getDuration() {
        return duration;
    }

    public String getLargeContentUrl() {
        return large_content_url;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null: an attachment not rated has a state with no rating. Attachments are voted up or
     * down (kind "updown").
     */
    @NonNull
    public RatingState getRatingState() {
        // Created once with this id and getType(); later calls return the same instance unless
        // setRatingState replaces it.
        if (ratingState == null) {
            ratingState = new RatingState(id, getType(), "updown");
        }
        return ratingState;
    }

    public String getSmallPreservedRatioUrl() {
        return small_preserved_ratio_url;
    }

    /**
     * Analytics properties naming the attachment's content source and type.
     */
    @NonNull
    public Map<String, String> getSourceProperties() {
        // Builds a new map on each call, so callers may add their own properties without affecting
        // the attachment.
        Map<String, String> properties = new HashMap<>();
        // The source id is always included, as a string. The name and the content type are added
        // only when they are not null, so an empty string is still added.
        properties.put("content_source_id", String.valueOf(content_source_id));
        if (contentSourceName != null) {
            properties.put("content_source_name", contentSourceName);
        }
        if (content_content_type != null) {
            properties.put("content_type", content_content_type);
        }
        return properties;
    }

    public String getUrl() {
        return url;
    }

    public void setRatingState(RatingState ratingState) {
        this.ratingState = ratingState;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields are written first. Any field added here must be read at the same
        // position in the Parcel constructor.
        super.writeToParcel(dest, flags);

        dest.writeString(name);
        dest.writeString(content_content_type);
        dest.writeString(content_meta);
        dest.writeString(url);
        dest.writeString(small_content_url);
        dest.writeString(large_content_url);
        dest.writeString(small_preserved_ratio_url);
        dest.writeString(large_custom_preview_url);
        dest.writeLong(duration);
        // Written as a nested parcelable, which may be null if no state has been created yet.
        dest.writeParcelable(attachmentState, flags);
    }
}
