package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;

/**
 * A user state, written locally and synced both ways. _id is the local row id. A removed state
 * is kept with deleted set until the removal has been uploaded.
 */
public abstract class BaseState extends Asset implements Syncable {

    private long _id;
    @Expose
    private long mobile_created_at;
    @Expose
    private boolean deleted;

    public BaseState() {
        super();
    }

    public BaseState(Cursor cursor) {
        super();

        int index = cursor.getColumnIndex("_id");
        if (index != -1) {
            this._id = cursor.getLong(index);
        }
        index = cursor.getColumnIndex("mobile_created_at");
        if (index != -1) {
            this.mobile_created_at = cursor.getLong(index);
        }
        index = cursor.getColumnIndex("deleted");
        if (index != -1) {
            this.deleted = cursor.getInt(index) == 1;
        }
    }

    public BaseState(Parcel parcel) {
        super();

        this._id = parcel.readLong();
        this.mobile_created_at = parcel.readLong();
        this.deleted = parcel.readInt() == 1;
    }

    /**
     * Stores a state the backend sent, replacing the stored state of the same thing, as already
     * synced (a state the backend marks deleted stays marked).
     */
    public ArrayList<ContentProviderOperation> createInsertDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withValues(getContentValues())
                .build());
        return operations;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mobile_created_at", mobile_created_at);
        contentValues.put("deleted", deleted);
        return contentValues;
    }

    public long getLocalId() {
        return _id;
    }

    public long getMobileCreatedAt() {
        return mobile_created_at;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setMobileCreatedAt(long mobileCreatedAt) {
        this.mobile_created_at = mobileCreatedAt;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{_id=" + _id + ", deleted=" + deleted + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(mobile_created_at);
        dest.writeInt(deleted ? 1 : 0);
    }
}
