/*
 * Models one bookmark row, which links a bookmarked item (id plus type string) to a context (id
 * plus type string) and carries a deleted flag. The same object moves between Gson JSON through
 * the @Expose fields, the bookmarks content provider table through the Cursor constructor and
 * getContentValues, and Android Parcels. The Cursor constructor reads only the columns that are
 * present. When the bookmarked type is "Topic" or "Attachment", it then builds the related asset
 * from that same row, so the query needs the joined projection for the asset to be filled.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import org.apache.commons.lang3.ArrayUtils;

@Api(path = "bookmarks")
public class BookmarkState extends BaseState {

    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private int bookmarkable_id;
    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private String bookmarkable_type;
    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private int context_id;
    @Expose
    @JsonAdapter(EmptyOrZeroValueAsJsonNullSerializer.class)
    private String context_type;

    // Local Dynamic Fields
    private BaseAsset asset;

    /**
     * Columns are qualified with their table name because PROJECTION_JOIN_ASSET reuses this list
     * in a query that also reads attachments, attachment_states and topics.
     */
    public static final String[] PROJECTION = {
        DatabaseContractHelper.formatQueryDistinctParameter("bookmarks._id"),
        "bookmarks.bookmarkable_id",
        "bookmarks.bookmarkable_type",
        "bookmarks.context_id",
        "bookmarks.context_type",
        "bookmarks.mobile_created_at",
        "bookmarks.deleted"
    };

    /**
     * ArrayUtils.addAll returns a new array with the bookmark columns first and then the asset
     * columns, which are aliased with an attachments_, attachment_states_ or topics_ prefix so
     * they cannot clash with the bookmark column names.
     */
    public static final String[] PROJECTION_JOIN_ASSET = ArrayUtils.addAll(PROJECTION, new String[]{
        "attachments.id AS attachments_id",
        "attachments.name AS attachments_name",
        "attachments.content_content_type AS attachments_content_content_type",
        "attachments.content_meta AS attachments_content_meta",
        "attachments.url AS attachments_url",
        "attachments.small_content_url AS attachments_small_content_url",
        "attachments.large_content_url AS attachments_large_content_url",
        "attachments.small_preserved_ratio_url AS attachments_small_preserved_ratio_url",
        "attachments.large_custom_preview_url AS attachments_large_custom_preview_url",
        "attachment_states.current_timestamp AS attachment_states_current_timestamp",
        "topics.id AS topics_id",
        "topics.title AS topics_title",
        "topics.topic_type AS topics_topic_type"
    });

    public static final Parcelable.Creator<BookmarkState> CREATOR = new Parcelable.Creator<BookmarkState>() {
        @Override
        public BookmarkState createFromParcel(Parcel parcel) {
            return new BookmarkState(parcel);
        }

        @Override
        public BookmarkState[] newArray(int size) {
            return new BookmarkState[size];
        }
    };

    public BookmarkState() {
        super();
    }

    /**
     * Only this constructor stamps mobile_created_at with the current time in milliseconds, so it
     * is the one to use for a bookmark made on the device.
     */
    public BookmarkState(int bookmarkableId, String bookmarkableType, int contextId, String contextType, boolean deleted) {
        super();

        setMobileCreatedAt(System.currentTimeMillis());
        setBookmarkableId(bookmarkableId);
        setBookmarkableType(bookmarkableType);
        setContextId(contextId);
        setContextType(contextType);
        setDeleted(deleted);
    }

    /**
     * Each column is optional: a missing column leaves the field at whatever super(cursor) or the
     * default gave it, so a narrow projection still yields a partial object.
     */
    public BookmarkState(Cursor cursor) {
        super(cursor);

        // Bookmarks columns.
        int index = cursor.getColumnIndex("bookmarkable_id");
        if (index != -1) {
            setBookmarkableId(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("bookmarkable_type");
        if (index != -1) {
            String value = cursor.getString(index);
            // An empty string read back becomes null, which undoes getContentValues storing null
            // types as "".
            setBookmarkableType(TextUtils.isEmpty(value) ? null : value);
        }
        index = cursor.getColumnIndex("context_id");
        if (index != -1) {
            setContextId(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("context_type");
        if (index != -1) {
            String value = cursor.getString(index);
            setContextType(TextUtils.isEmpty(value) ? null : value);
        }
        index = cursor.getColumnIndex("deleted");
        if (index != -1) {
            setDeleted(cursor.getInt(index) == 1);
        }

        // Related Asset.
        if (this.bookmarkable_type != null) {
            switch (this.bookmarkable_type) {
                case "Topic":
                    this.asset = new TopicAsset(cursor, true);
                    break;
                case "Attachment":
                    this.asset = new AttachmentAsset(cursor, true);
                    break;
            }
        }
    }

    /**
     * The reads must follow writeToParcel field for field: base fields, then bookmarkable id,
     * type, context id and context type. asset is not parcelled, so it is null here.
     */
    protected BookmarkState(Parcel in) {
        super(in);
        this.bookmarkable_id = in.readInt();
        this.bookmarkable_type = in.readString();
        this.context_id = in.readInt();
        this.context_type = in.readString();
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();

        contentValues.put("bookmarkable_id", getBookmarkableId());
        // Null types are written as "" rather than left out, and the Cursor constructor turns ""
        // back into null.
        contentValues.put("bookmarkable_type", getBookmarkableType() != null ? getBookmarkableType() : "");
        contentValues.put("context_id", getContextId());
        contentValues.put("context_type", getContextType() != null ? getContextType() : "");
        contentValues.put("mobile_created_at", getMobileCreatedAt());
        // The boolean is written here, and the Cursor constructor treats the stored value as true
        // only when it reads back as 1.
        contentValues.put("deleted", isDeleted());

        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Bookmarks.CONTENT_URI;
    }

    public BaseAsset getAsset() {
        return asset;
    }

    public int getBookmarkableId() {
        return bookmarkable_id;
    }

    public String getBookmarkableType() {
        return bookmarkable_type;
    }

    public int getContextId() {
        return context_id;
    }

    public String getContextType() {
        return context_type;
    }

    public void setAsset(BaseAsset asset) {
        this.asset = asset;
    }

    public void setBookmarkableId(int bookmarkableId) {
        this.bookmarkable_id = bookmarkableId;
    }

    public void setBookmarkableType(String bookmarkableType) {
        this.bookmarkable_type = bookmarkableType;
    }

    public void setContextId(int contextId) {
        this.context_id = contextId;
    }

    public void setContextType(String contextType) {
        this.context_type = contextType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(bookmarkable_id);
        dest.writeString(bookmarkable_type);
        dest.writeInt(context_id);
        dest.writeString(context_type);
    }
}
