package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.qualadex.android.provider.DatabaseContract;

/**
 * The ids of the category statuses "In Progress" and "Completed" as synced from the backend
 * (0 while the statuses are not synced).
 */
public class CategoryStatus {

    public int inProgress;
    public int completed;

    private CategoryStatus() {
    }

    /**
     * Reads the statuses from the store on each call, so newly synced statuses are seen.
     */
    @NonNull
    public static CategoryStatus getInstance(@NonNull Context context) {
        CategoryStatus categoryStatus = new CategoryStatus();
        Cursor cursor = context.getContentResolver().query(DatabaseContract.CategoryStatuses.CONTENT_URI,
                new String[]{"id", "name"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if ("Completed".equalsIgnoreCase(cursor.getString(1))) {
                    categoryStatus.completed = cursor.getInt(0);
                } else if ("In Progress".equalsIgnoreCase(cursor.getString(1))) {
                    categoryStatus.inProgress = cursor.getInt(0);
                }
            }
            cursor.close();
        }
        return categoryStatus;
    }
}
