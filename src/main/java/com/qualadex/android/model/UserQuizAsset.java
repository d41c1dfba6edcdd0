/*
 * Maps a user-built quiz between the backend, the local user_quizzes table and its joined category
 * state. PROJECTION pulls the quiz columns plus two category_states columns aliased with a
 * category_states_ prefix, which the cursor constructor reads into the local fields, so any query
 * using it must join category_states. flashcard_ids is stored as a single JSON text column. The
 * FlashcardAsset list is not stored at all; callers fill it in through setFlashcardAssets.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * A custom quiz the user built: a name, its flashcards and the category its answers are kept
 * under (category_id), shown quiz style (review after finishing) or question by question. Loaded
 * with its category's state and, when asked, its flashcards.
 */
@Api(path = "user_quizzes")
public class UserQuizAsset extends BaseAsset {

    public static final String[] PROJECTION = {
            "user_quizzes.id",
            "user_quizzes.quiz_name",
            "user_quizzes.category_id",
            "user_quizzes.review_after_finish",
            "user_quizzes.flashcard_ids",
            "user_quizzes.created_at",
            "category_states.category_status_id AS category_states_category_status_id",
            "category_states.number AS category_states_number"
    };

    @Expose
    private String quiz_name;
    @Expose
    private int category_id;
    @Expose
    private boolean review_after_finish;
    /**
     * Starts as an empty array rather than null, so getFlashcardIds has a non-null array to return
     * when no ids were read.
     */
    @Expose
    private int[] flashcard_ids = new int[0];
    @Expose
    private long created_at;

    // Local Dynamic Fields
    private int categoryStateStatusId;
    /**
     * Like categoryStateStatusId, this is filled only from the joined category_states_number
     * column; it is not part of getContentValues, so it is never saved with the quiz.
     */
    private int categoryStateNumber;
    private ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();

    public UserQuizAsset() {
        super();
    }

    public UserQuizAsset(Cursor cursor) {
        super(cursor);

        this.quiz_name = CursorColumns.getString(cursor, "quiz_name", null);
        this.category_id = CursorColumns.getInt(cursor, "category_id", 0);
        this.review_after_finish = CursorColumns.getBoolean(cursor, "review_after_finish", false);
        // The column holds Gson's JSON form of the int array, written by getContentValues; for
        // example, ids 4 and 9 are stored as [4,9]. A NULL column keeps the empty default.
        String flashcardIds = CursorColumns.getString(cursor, "flashcard_ids", null);
        if (flashcardIds != null) {
            this.flashcard_ids = new Gson().fromJson(flashcardIds, int[].class);
        }
        this.created_at = CursorColumns.getLong(cursor, "created_at", 0);
        this.categoryStateStatusId = CursorColumns.getInt(cursor, "category_states_category_status_id", 0);
        this.categoryStateNumber = CursorColumns.getInt(cursor, "category_states_number", 0);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("quiz_name", quiz_name);
        contentValues.put("category_id", category_id);
        contentValues.put("review_after_finish", review_after_finish);
        contentValues.put("flashcard_ids", new Gson().toJson(flashcard_ids));
        contentValues.put("created_at", created_at);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserQuizzes.CONTENT_URI;
    }

    public int getCategoryId() {
        return category_id;
    }

    public int getCategoryStateNumber() {
        return categoryStateNumber;
    }

    public int getCategoryStateStatusId() {
        return categoryStateStatusId;
    }

    @NonNull
    public ArrayList<FlashcardAsset> getFlashcardAssets() {
        return flashcardAssets;
    }

    @NonNull
    public int[] getFlashcardIds() {
        return flashcard_ids;
    }

    public String getQuizName() {
        return quiz_name;
    }

    public boolean isReviewAfterFinish() {
        return review_after_finish;
    }

    /**
     * Replaces the list reference without copying it, so later changes to the passed list show
     * through getFlashcardAssets.
     */
    public void setFlashcardAssets(@NonNull ArrayList<FlashcardAsset> flashcardAssets) {
        this.flashcardAssets = flashcardAssets;
    }
}
