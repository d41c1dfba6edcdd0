package com.qualadex.android.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * An asset synced from the backend. id is the server id, stored in the "id" column (the local
 * row id is "_id"). The backend sends soft-deleted rows with "deleted": true, which sync turns
 * into delete operations.
 */
public abstract class BaseAsset extends Asset implements Syncable {

    @Expose
    protected int id;
    @Expose
    protected boolean deleted;

    public BaseAsset() {
        super();
    }

    public BaseAsset(Cursor cursor) {
        super();

        int index = cursor.getColumnIndex("id");
        if (index != -1) {
            this.id = cursor.getInt(index);
        }
    }

    public BaseAsset(Parcel parcel) {
        super();

        this.id = parcel.readInt();
    }

    /**
     * Deletes the row with this server id. The URI is marked as coming from the sync adapter.
     */
    public ArrayList<ContentProviderOperation> createDeleteDatabaseOperations() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(DatabaseContractHelper.setUriAsCalledFromSyncAdapter(getDatabaseUri()))
                .withSelection("id=?", new String[]{String.valueOf(id)})
                .build());
        return operations;
    }

    /**
     * Inserts the values; the provider replaces a row that has the same server id.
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
        contentValues.put("id", id);
        return contentValues;
    }

    public int getId() {
        return id;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((BaseAsset) o).id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }
}
