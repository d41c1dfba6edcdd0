/*
 * Moves the user's overall state (user_id, longest_streak and study_goal) between the backend, the
 * local UserStates table and parcels. The setters let callers update these values before saving
 * through getContentValues, which adds the three columns on top of the base state values. The
 * cursor constructor reads the same columns back, passing 0 as each default.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

/**
 * The user's overall state: the longest streak of correct answers and the daily study goal
 * (questions a day, 0 when not set).
 */
@Api(path = "user_states")
public class UserState extends BaseState {

    @Expose
    private int user_id;
    @Expose
    private int longest_streak;
    @Expose
    private int study_goal;

    public UserState() {
        super();
    }

    public UserState(Cursor cursor) {
        super(cursor);

        this.user_id = CursorColumns.getInt(cursor, "user_id", 0);
        this.longest_streak = CursorColumns.getInt(cursor, "longest_streak", 0);
        this.study_goal = CursorColumns.getInt(cursor, "study_goal", 0);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("user_id", user_id);
        contentValues.put("longest_streak", longest_streak);
        contentValues.put("study_goal", study_goal);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.UserStates.CONTENT_URI;
    }

    public int getLongestStreak() {
        return longest_streak;
    }

    public int getStudyGoal() {
        return study_goal;
    }

    public void setLongestStreak(int longestStreak) {
        this.longest_streak = longestStreak;
    }

    public void setStudyGoal(int studyGoal) {
        this.study_goal = studyGoal;
    }

    /**
     * Sets whose state this is; otherwise a default-constructed instance carries user_id 0 into
     * the saved values.
     */
    public void setUserId(int userId) {
        this.user_id = userId;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // The base state fields go first, then the three ints in this order, so whatever reads
        // this parcel has to consume them in the same sequence.
        super.writeToParcel(dest, flags);

        dest.writeInt(user_id);
        dest.writeInt(longest_streak);
        dest.writeInt(study_goal);
    }
}
