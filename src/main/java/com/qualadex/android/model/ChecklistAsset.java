/*
 * Models one checklist and moves it between the local content provider, Android parcels and Gson
 * fields marked @Expose. Rows come in through the Cursor constructor. It reads whichever columns
 * the query supplied and, when a joined checklist_states row is present, builds a ChecklistState
 * from the same cursor row. Going out, getContentValues feeds createInsertDatabaseOperations,
 * which emits the checklist insert followed by each item's operations, first stamping each live
 * item with this checklist's id. Deletion removes the checklist row and then every item row whose
 * checklist_id points at it.
 */
package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Represents a checklist asset.
 */
@Api(path="checklists")
public class ChecklistAsset extends BaseAsset {
    /**
     * Rebuilds instances through the Parcel constructor, so the read order there must match
     * writeToParcel.
     */
    public static final Parcelable.Creator<ChecklistAsset> CREATOR = new Parcelable.Creator<ChecklistAsset>() {
        @Override
        public ChecklistAsset createFromParcel(Parcel in) {
            return new ChecklistAsset(in);
        }

        @Override
        public ChecklistAsset[] newArray(int size) {
            return new ChecklistAsset[size];
        }
    };

    /**
     * Columns for a checklist joined to its state row; checklist_states.checklist_id doubles as
     * the marker the Cursor constructor uses to tell whether a state row was present.
     */
    public static final String[] PROJECTION_WITH_STATE = {
            "checklists.id",
            "checklists.context",
            "checklists.display_name",
            "checklists.classification_id",
            "checklist_states.checklist_id",
            "checklist_states.completed_checklist_item_ids",
            "checklist_states.completed",
    };

    /**
     * ArrayUtils.add returns a new, longer array and leaves PROJECTION_WITH_STATE unchanged. The
     * alias gives the item id its own column name, so it does not clash with checklists.id and can
     * be read into completedChecklistItemId.
     */
    public static final String[] PROJECTION_WITH_STATE_AND_CHECKLIST_ITEM_ID = ArrayUtils.add(PROJECTION_WITH_STATE,
            "checklist_items.id AS checklist_items_id");

    /**
     * A textual name or description of the checklist's context.
     */
    @Expose
    private String context;

    /**
     * The checklist's title.
     */
    @Expose
    private String display_name;

    /**
     * The ID of the classification this checklist belongs to.
     */
    @Nullable
    @Expose
    private Integer classification_id;

    /**
     * The list of items that make up the checklist.
     */
    @NonNull
    @Expose
    private ArrayList<ChecklistItemAsset> checklist_items = new ArrayList<>();

    @Expose
    private long created_at;

    @Expose
    private long updated_at;

    /**
     * The state of this checklist.
     */
    private ChecklistState checklistState;

    /**
     * Filled from the checklist_items_id alias column; stays 0 when the query did not select it.
     */
    private int completedChecklistItemId;

    public ChecklistAsset() {
        super();
    }

    /**
     * Each column is optional: getColumnIndex returns -1 for a name the query did not select, and
     * that field keeps its default, so one constructor serves narrow and wide projections.
     */
    public ChecklistAsset(Cursor cursor) {
        super(cursor);

        int index = cursor.getColumnIndex("context");
        if (index != -1) {
            context = cursor.getString(index);
        }

        index = cursor.getColumnIndex("display_name");
        if (index != -1) {
            display_name = cursor.getString(index);
        }

        index = cursor.getColumnIndex("classification_id");
        // The isNull check keeps classification_id null for an SQL NULL instead of taking the 0
        // that getInt would return.
        if (index != -1 && !cursor.isNull(index)) {
            classification_id = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("created_at");
        if (index != -1) {
            created_at = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("updated_at");
        if (index != -1) {
            updated_at = cursor.getLong(index);
        }

        index = cursor.getColumnIndex("checklist_items_id");
        if (index != -1) {
            completedChecklistItemId = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("checklist_id");
        // A missing or NULL checklist_id means no state row came with this checklist, so
        // checklistState stays null; otherwise the state is read from the same cursor row.
        if (index != -1 && !cursor.isNull(index)) {
            checklistState = new ChecklistState(cursor);
        }
    }

    /**
     * Reads the base fields, then exactly the five values writeToParcel writes, in the same order;
     * the items list, state and completedChecklistItemId come back as their defaults (an empty
     * list, null and 0).
     */
    public ChecklistAsset(Parcel in) {
        super(in);
        context = in.readString();
        display_name = in.readString();
        // readSerializable restores a null classification_id as null, which a plain readInt could
        // not represent.
        classification_id = (Integer) in.readSerializable();
        created_at = in.readLong();
        updated_at = in.readLong();
    }

    @Override
    public ContentValues getContentValues() {
        // Adds this checklist's columns to the base values; a null classification_id is stored as
        // SQL NULL.
        ContentValues values = super.getContentValues();

        values.put("context", context);
        values.put("display_name", display_name);
        values.put("classification_id", classification_id);
        values.put("created_at", created_at);
        values.put("updated_at", updated_at);

        return values;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Checklists.CONTENT_URI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The checklist row goes first, then every item row carrying this checklist's id; both
        // URIs pass through setUriAsCalledFromSyncAdapter.
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{
                        String.valueOf(id)
                })
                .build());

        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(DatabaseContract.ChecklistItems.CONTENT_URI))
                .withSelection("checklist_id=?", new String[]{
                        String.valueOf(id)
                })
                .build());

        return operations;
    }

    @Override
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());

        // Items flagged as deleted contribute their own delete operations. The rest get this
        // checklist's id before their insert is built, because ChecklistItemAsset.getContentValues
        // reads checklist_id at that moment.
        if (checklist_items != null) {
            for (ChecklistItemAsset checklistItem : checklist_items) {
                if (checklistItem.isDeleted()) {
                    operations.addAll(checklistItem.createDeleteDatabaseOperations());
                } else {
                    checklistItem.setChecklistId(this.id);
                    operations.addAll(checklistItem.createInsertDatabaseOperations());
                }
            }
        }

        return operations;
    }

    /**
     * Returns the live list, not a copy, so edits made through it show up in the next insert
     * batch.
     */
    @NonNull
    public ArrayList<ChecklistItemAsset> getChecklistItems() {
        return checklist_items;
    }

    public ChecklistState getChecklistState() {
        return checklistState;
    }

    @Nullable
    public Integer getClassificationId() {
        return classification_id;
    }

    public int getCompletedChecklistItemId() {
        return completedChecklistItemId;
    }

    public String getContext() {
        return context;
    }

    public long getCreatedAt() {
        return created_at;
    }

    public String getDisplayName() {
        return display_name;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public void setChecklistItems(@NonNull ArrayList<ChecklistItemAsset> checklistItems) {
        this.checklist_items = checklistItems;
    }

    public void setChecklistState(ChecklistState checklistState) {
        this.checklistState = checklistState;
    }

    public void setClassificationId(@Nullable Integer classificationId) {
        this.classification_id = classificationId;
    }

    public void setCompletedChecklistItemId(int completedChecklistItemId) {
        this.completedChecklistItemId = completedChecklistItemId;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setCreatedAt(long createdAt) {
        this.created_at = createdAt;
    }

    public void setDisplayName(String displayName) {
        this.display_name = displayName;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updated_at = updatedAt;
    }

    /**
     * Equality covers the base fields plus every field here, including the items list and the
     * state; hashCode hashes the same set, so equal objects share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ChecklistAsset that = (ChecklistAsset) o;
        return created_at == that.created_at &&
                updated_at == that.updated_at &&
                completedChecklistItemId == that.completedChecklistItemId &&
                Objects.equals(context, that.context) &&
                Objects.equals(display_name, that.display_name) &&
                Objects.equals(classification_id, that.classification_id) &&
                Objects.equals(checklist_items, that.checklist_items) &&
                Objects.equals(checklistState, that.checklistState);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), context, display_name, classification_id, checklist_items, created_at,
                updated_at, completedChecklistItemId, checklistState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(context);
        dest.writeString(display_name);
        dest.writeSerializable(classification_id);
        dest.writeLong(created_at);
        dest.writeLong(updated_at);
    }

}
