/*
 * Holds the progress on one checklist: which item ids are done and whether the whole checklist is
 * complete. The set of completed ids is stored as JSON text in its database column. It is parsed
 * with Gson when read from a Cursor and serialized the same way in getContentValues, while a
 * Parcel carries it as a serialized HashSet. ChecklistAsset builds one from its own cursor row
 * when that row carries a non-null checklist_id.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.HashSet;
import java.util.Objects;

/**
 * Represents the state of a checklist.
 */
@Api(path = "checklist_states")
public class ChecklistState extends BaseState {
    public static final Parcelable.Creator<ChecklistState> CREATOR = new Parcelable.Creator<ChecklistState>() {
        @Override
        public ChecklistState createFromParcel(Parcel in) {
            return new ChecklistState(in);
        }

        @Override
        public ChecklistState[] newArray(int size) {
            return new ChecklistState[size];
        }
    };

    public ChecklistState() {
        super();
    }

    /**
     * Java runs the field initializers after super(cursor) returns and before these reads, so
     * completed_checklist_item_ids holds an empty set whenever the column is absent or NULL.
     */
    public ChecklistState(Cursor cursor) {
        super(cursor);

        int index = cursor.getColumnIndex("checklist_id");
        if (index != -1) {
            checklist_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("completed_checklist_item_ids");
        if (index != -1 && !cursor.isNull(index)) {
            // Parses the stored JSON text with the type token supplied by
            // IntegerHashSetSerializer.
            completed_checklist_item_ids = new Gson().fromJson(cursor.getString(index), IntegerHashSetSerializer.getType());
        }

        index = cursor.getColumnIndex("completed");
        if (index != -1) {
            // Stored as an integer: 1 means true and any other value means false.
            completed = cursor.getInt(index) == 1;
        }

        index = cursor.getColumnIndex("created_at");
        if (index != -1) {
            created_at = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("updated_at");
        if (index != -1) {
            updated_at = cursor.getLong(index);
        }
    }

    /**
     * The cast is unchecked; it holds because writeToParcel puts the HashSet<Integer> in that
     * slot, so both sides must keep the same order.
     */
    @SuppressWarnings("unchecked")
    public ChecklistState(Parcel in) {
        super(in);
        checklist_id = in.readInt();
        completed_checklist_item_ids = (HashSet<Integer>) in.readSerializable();
        completed = in.readInt() == 1;
        created_at = in.readLong();
        updated_at = in.readLong();
    }

    /**
     * The ID of the checklist this state belongs to.
     */
    @Expose
    private int checklist_id;

    /**
     * The IDs of the checklist items that the user has completed so far.
     */
    @Expose
    @JsonAdapter(IntegerHashSetSerializer.class)
    private HashSet<Integer> completed_checklist_item_ids = new HashSet<>();

    /**
     * Whether the checklist is completed.
     */
    @Expose
    private boolean completed;

    /**
     * Not read from the cursor, not written to ContentValues or the parcel, and not compared in
     * equals; within this class only setUserId assigns it.
     */
    @Expose
    private int user_id;

    @Expose
    private long created_at;

    @Expose
    private long updated_at;

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("checklist_id", checklist_id);
        // Serialized to JSON text with the same type token the Cursor constructor parses with.
        values.put("completed_checklist_item_ids", new Gson().toJson(completed_checklist_item_ids, IntegerHashSetSerializer.getType()));
        values.put("completed", completed);
        values.put("created_at", created_at);
        values.put("updated_at", updated_at);

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.ChecklistStates.CONTENT_URI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void addCompletedChecklistItemId(int id) {
        // Backed by a HashSet, so adding an id already present changes nothing: adding 5 twice
        // leaves a single 5.
        completed_checklist_item_ids.add(id);
    }

    public int getChecklistId() {
        return checklist_id;
    }

    /**
     * Returns the live set, so edits by callers change this state directly.
     */
    @NonNull
    public HashSet<Integer> getCompletedChecklistItemIds() {
        return completed_checklist_item_ids;
    }

    public long getCreatedAt() {
        return created_at;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public int getUserId() {
        return user_id;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setChecklistId(int checklistId) {
        this.checklist_id = checklistId;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setCompletedChecklistItemIds(@NonNull HashSet<Integer> completedChecklistItemIds) {
        this.completed_checklist_item_ids = completedChecklistItemIds;
    }

    public void setCreatedAt(long createdAt) {
        this.created_at = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updated_at = updatedAt;
    }

    public void setUserId(int userId) {
        this.user_id = userId;
    }

    /**
     * Compares only the five persisted fields and does not call super.equals; hashCode uses the
     * same five.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChecklistState that = (ChecklistState) o;
        return checklist_id == that.checklist_id &&
                completed == that.completed &&
                created_at == that.created_at &&
                updated_at == that.updated_at &&
                Objects.equals(completed_checklist_item_ids, that.completed_checklist_item_ids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(checklist_id, completed_checklist_item_ids, completed, created_at, updated_at);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(checklist_id);
        dest.writeSerializable(completed_checklist_item_ids);
        // The boolean is written as 1 or 0 to match the == 1 test on the read side.
        dest.writeInt(completed ? 1 : 0);
        dest.writeLong(created_at);
        dest.writeLong(updated_at);
    }

}
