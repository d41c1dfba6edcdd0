/*
 * Carries one attachment's playback position between the database, parcels and the player. Rows
 * are read in two ways: straight from the attachment_states table by the cursor constructor under
 * plain column names, or joined into an attachment query by fromJoinedColumns under
 * "attachment_states_" aliases. The base class adds the local id, creation time and deleted flag
 * to parcels and content values.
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
 * Playback progress of an audio or video attachment: the total seconds listened and the position
 * to resume at (seconds; null when never played). Read from "attachment_states_*" columns.
 */
@Api(path = "attachment_states")
public class AttachmentState extends BaseState {

    @Expose
    private int attachment_id;
    @Expose
    private int elapsed_seconds;
    /**
     * Boxed so that "never played" can be null, which is different from a position of 0 seconds.
     */
    @Expose
    private Integer current_timestamp;

    public static final Parcelable.Creator<AttachmentState> CREATOR = new Parcelable.Creator<AttachmentState>() {
        @Override
        public AttachmentState createFromParcel(Parcel parcel) {
            return new AttachmentState(parcel);
        }

        @Override
        public AttachmentState[] newArray(int size) {
            return new AttachmentState[size];
        }
    };

    public AttachmentState() {
        super();
    }

    public AttachmentState(Cursor cursor) {
        super(cursor);

        this.attachment_id = CursorColumns.getInt(cursor, "attachment_id", 0);
        this.elapsed_seconds = CursorColumns.getInt(cursor, "elapsed_seconds", 0);
        this.current_timestamp = CursorColumns.getInteger(cursor, "current_timestamp");
    }

    protected AttachmentState(Parcel parcel) {
        super(parcel);

        this.attachment_id = parcel.readInt();
        this.elapsed_seconds = parcel.readInt();
        // Read as Serializable because the value may be null, which a plain int cannot carry; this
        // must stay in step with writeSerializable in writeToParcel.
        this.current_timestamp = (Integer) parcel.readSerializable();
    }

    /**
     * Reads the state joined to an attachment row under the "attachment_states_" aliases.
     */
    static AttachmentState fromJoinedColumns(Cursor cursor, int attachmentId) {
        // Only the three state fields are set here. The local id, creation time and deleted flag
        // keep their defaults, so a joined state has local id 0.
        AttachmentState attachmentState = new AttachmentState();
        attachmentState.attachment_id = attachmentId;
        attachmentState.elapsed_seconds = CursorColumns.getInt(cursor, "attachment_states_elapsed_seconds", 0);
        attachmentState.current_timestamp = CursorColumns.getInteger(cursor, "attachment_states_current_timestamp");
        return attachmentState;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("attachment_id", attachment_id);
        contentValues.put("elapsed_seconds", elapsed_seconds);
        // ContentValues.put with a null Integer stores SQL NULL, which keeps the never-played
        // case.
        contentValues.put("current_timestamp", current_timestamp);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.AttachmentStates.CONTENT_URI;
    }

    public int getAttachmentId() {
        return attachment_id;
    }

    @Nullable
    public Integer getCurrentTimestamp() {
        return current_timestamp;
    }

    @Nullable
    public Long getCurrentTimestampAsMillis() {
        // Multiplying by 1000L makes the product a long. For example, 90 seconds gives 90000, and
        // 3,000,000 seconds gives 3,000,000,000, which would overflow int arithmetic.
        return current_timestamp != null ? current_timestamp * 1000L : null;
    }

    public int getElapsedSeconds() {
        return elapsed_seconds;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachment_id = attachmentId;
    }

    /**
     * Takes an int, so this setter can set a position but cannot clear it back to null.
     */
    public void setCurrentTimestamp(int currentTimestamp) {
        this.current_timestamp = currentTimestamp;
    }

    public void setElapsedSeconds(int elapsedSeconds) {
        this.elapsed_seconds = elapsedSeconds;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(attachment_id);
        dest.writeInt(elapsed_seconds);
        dest.writeSerializable(current_timestamp);
    }
}
