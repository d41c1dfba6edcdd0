package com.qualadex.android.model;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.qualadex.android.provider.DatabaseContract;

/**
 * The ids of the flashcard statuses "Red", "Yellow", "Green" and "Unanswered" as synced from the backend
 * (0 while the statuses are not synced), and the name of any status id.
 */
public class FlashcardStatus {

    public int red;
    public int yellow;
    public int green;
    public int unanswered;

    private final SparseArray<String> mNames = new SparseArray<>();

    private FlashcardStatus() {
    }

    /**
     * Reads the statuses from the store on each call, so newly synced statuses are seen.
     */
    @NonNull
    public static FlashcardStatus getInstance(@NonNull Context context) {
        FlashcardStatus flashcardStatus = new FlashcardStatus();
        Cursor cursor = context.getContentResolver().query(DatabaseContract.FlashcardStatuses.CONTENT_URI,
                new String[]{"id", "name"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                flashcardStatus.mNames.put(id, name);
                if ("Red".equalsIgnoreCase(name)) {
                    flashcardStatus.red = id;
                } else if ("Yellow".equalsIgnoreCase(name)) {
                    flashcardStatus.yellow = id;
                } else if ("Green".equalsIgnoreCase(name)) {
                    flashcardStatus.green = id;
                } else if ("Unanswered".equalsIgnoreCase(name)) {
                    flashcardStatus.unanswered = id;
                }
            }
            cursor.close();
        }
        return flashcardStatus;
    }

    /**
     * The status's name, or "" for an unknown id.
     */
    @NonNull
    public String getStatusString(int flashcardStatusId) {
        return mNames.get(flashcardStatusId, "");
    }
}
