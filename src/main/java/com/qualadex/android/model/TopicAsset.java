/*
 * Moves a topic between the backend, the local topics table and parcels, and supplies the SQL
 * column lists its queries use. PROJECTION selects the columns of a plain topic query.
 * getCardsProjection selects the same topic columns aliased with a topics_ prefix, so they can sit
 * beside other tables in a cards query, and the cursor constructor's prefixed flag chooses which
 * naming it reads. Both lists derive display_attachment_url from the attachments row that
 * attachment_id points to, and both append the columns getDerivedProjection builds for the Topic
 * type.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A reading topic: a title, HTML content and a topic_type (e.g. "Scenario" for the scenario a
 * scenario category is built on). Its preview image is the attachment attachment_id names.
 */
@Api(path = "topics")
@AssetType(type = "Topic")
public class TopicAsset extends DescriptionAsset {

    @Expose
    private String title;
    @Expose
    private String topic_type;
    @Expose
    private String content;
    @Expose
    private int attachment_id;

    /**
     * The subquery prefers the attachment's small_preserved_ratio_url and falls back to
     * small_content_url when that is NULL or empty: NULLIF turns '' into NULL, and IFNULL then
     * picks the second column. A topic whose attachment_id matches no attachment row gets NULL.
     */
    public static final String[] PROJECTION = ArrayUtils.addAll(new String[]{
            "topics.id",
            "topics.title",
            "topics.description",
            "topics.content_source_id",
            "topics.difficulty_lower_bound_label",
            "topics.topic_type",
            "topics.content",
            "topics.attachment_id",
            "(SELECT IFNULL(NULLIF(small_preserved_ratio_url,''), small_content_url) FROM attachments WHERE attachments.id=topics.attachment_id) AS display_attachment_url"
    }, getDerivedProjection("topics", "Topic", ""));

    public static final Parcelable.Creator<TopicAsset> CREATOR = new Parcelable.Creator<TopicAsset>() {
        @Override
        public TopicAsset createFromParcel(Parcel parcel) {
            return new TopicAsset(parcel);
        }

        @Override
        public TopicAsset[] newArray(int size) {
            return new TopicAsset[size];
        }
    };

    /**
     * The topic columns of a cards query, aliased "topics_<column>".
     */
    public static String[] getCardsProjection(String userId) {
        // Built on each call with topics_ as the prefix passed to getDerivedProjection, so the
        // derived columns share the alias prefix of the listed ones.
        return ArrayUtils.addAll(new String[]{
                "topics.id AS topics_id",
                "topics.title AS topics_title",
                "topics.description AS topics_description",
                "topics.content_source_id AS topics_content_source_id",
                "topics.difficulty_lower_bound_label AS topics_difficulty_lower_bound_label",
                "topics.topic_type AS topics_topic_type",
                "topics.content AS topics_content",
                "(SELECT IFNULL(NULLIF(small_preserved_ratio_url,''), small_content_url) FROM attachments WHERE attachments.id=topics.attachment_id) AS topics_display_attachment_url"
        }, getDerivedProjection("topics", "Topic", "topics_"));
    }

    public TopicAsset() {
        super();
    }

    /**
     * prefixed must match the projection the cursor came from: true for getCardsProjection and
     * false for PROJECTION. CursorColumns.name builds the column name to read for that case.
     */
    public TopicAsset(Cursor cursor, boolean prefixed) {
        super(cursor, prefixed);

        this.title = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "topics", "title"), null);
        this.topic_type = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "topics", "topic_type"), null);
        this.content = CursorColumns.getString(cursor, CursorColumns.name(prefixed, "topics", "content"), null);
        this.attachment_id = CursorColumns.getInt(cursor, CursorColumns.name(prefixed, "topics", "attachment_id"), 0);
    }

    /**
     * Lets the superclass read its fields first, then reads the four topic fields in the order
     * writeToParcel writes them after super.writeToParcel, so both sides must change together.
     */
    protected TopicAsset(Parcel parcel) {
        super(parcel);

        this.title = parcel.readString();
        this.topic_type = parcel.readString();
        this.content = parcel.readString();
        this.attachment_id = parcel.readInt();
    }

    @Override
    String getTable() {
        return "topics";
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("title", title);
        contentValues.put("topic_type", topic_type);
        contentValues.put("content", content);
        contentValues.put("attachment_id", attachment_id);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Topics.CONTENT_URI;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String getDisplayTitle() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(title);
        dest.writeString(topic_type);
        dest.writeString(content);
        dest.writeInt(attachment_id);
    }
}
