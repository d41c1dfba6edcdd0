/*
 * Maps one category state row to an object in four ways: read from a cursor (plain or joined),
 * written back as ContentValues, passed through a Parcel, and compared by value. Each way covers
 * the same six fields. The Parcel constructor must read them in the order writeToParcel writes
 * them, after the BaseState part. Missing or NULL columns read as 0, except right_limit_index,
 * which stays null.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.Objects;

/**
 * The user's progress in one category: its status (a category_statuses id), the current and the
 * longest streak of correct answers, how many times it was taken (number) and how far the user
 * got (right_limit_index).
 */
@Api(path = "category_states")
public class CategoryState extends BaseState {

    @Expose
    private int category_id;
    @Expose
    private int category_status_id;
    @Expose
    private int longest_streak;
    @Expose
    private int streak;
    @Expose
    private int number;
    /**
     * Boxed so that a state with no limit can be told apart from index 0. A null value stays null
     * through the cursor, the Parcel (via writeSerializable) and ContentValues.
     */
    @Expose
    private Integer right_limit_index;

    /**
     * Lets Android rebuild a state from a Parcel by calling the protected Parcel constructor.
     */
    public static final Parcelable.Creator<CategoryState> CREATOR = new Parcelable.Creator<CategoryState>() {
        @Override
        public CategoryState createFromParcel(Parcel parcel) {
            return new CategoryState(parcel);
        }

        @Override
        public CategoryState[] newArray(int size) {
            return new CategoryState[size];
        }
    };

    public CategoryState() {
        super();
    }

    /**
     * Reads the plain column names of a query on the states table itself. Any column that is
     * missing or NULL falls back to 0, except right_limit_index, which falls back to null.
     */
    public CategoryState(Cursor cursor) {
        super(cursor);

        this.category_id = CursorColumns.getInt(cursor, "category_id", 0);
        this.category_status_id = CursorColumns.getInt(cursor, "category_status_id", 0);
        this.longest_streak = CursorColumns.getInt(cursor, "longest_streak", 0);
        this.streak = CursorColumns.getInt(cursor, "streak", 0);
        this.number = CursorColumns.getInt(cursor, "number", 0);
        this.right_limit_index = CursorColumns.getInteger(cursor, "right_limit_index");
    }

    /**
     * Reads in writeToParcel's order: the base fields first, then category_id, category_status_id,
     * longest_streak, streak and number. The last value is a serialized Integer, which may be
     * null.
     */
    protected CategoryState(Parcel parcel) {
        super(parcel);

        this.category_id = parcel.readInt();
        this.category_status_id = parcel.readInt();
        this.longest_streak = parcel.readInt();
        this.streak = parcel.readInt();
        this.number = parcel.readInt();
        this.right_limit_index = (Integer) parcel.readSerializable();
    }

    /**
     * Reads the state joined to a category row under the "category_states_" aliases.
     */
    static CategoryState fromJoinedColumns(Cursor cursor, int categoryId) {
        CategoryState categoryState = new CategoryState();
        // The joined row's own id columns belong to the category, so the caller passes in the
        // category id rather than having it read from the row. A row with no joined state still
        // yields an object whose ints are all 0 and whose right_limit_index is null.
        categoryState.category_id = categoryId;
        categoryState.category_status_id = CursorColumns.getInt(cursor, "category_states_category_status_id", 0);
        categoryState.longest_streak = CursorColumns.getInt(cursor, "category_states_longest_streak", 0);
        categoryState.streak = CursorColumns.getInt(cursor, "category_states_streak", 0);
        categoryState.number = CursorColumns.getInt(cursor, "category_states_number", 0);
        categoryState.right_limit_index = CursorColumns.getInteger(cursor, "category_states_right_limit_index");
        return categoryState;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("category_id", category_id);
        contentValues.put("category_status_id", category_status_id);
        contentValues.put("longest_streak", longest_streak);
        contentValues.put("streak", streak);
        contentValues.put("number", number);
        // A null right_limit_index is stored as a null value.
        contentValues.put("right_limit_index", right_limit_index);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.CategoryStates.CONTENT_URI;
    }

    public int getCategoryStatusId() {
        return category_status_id;
    }

    public int getLongestStreak() {
        return longest_streak;
    }

    public int getNumber() {
        return number;
    }

    public void setCategoryId(int categoryId) {
        this.category_id = categoryId;
    }

    public void setCategoryStatusId(int categoryStatusId) {
        this.category_status_id = categoryStatusId;
    }

    public void setLongestStreak(int longestStreak) {
        this.longest_streak = longestStreak;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setRightLimitIndex(Integer rightLimitIndex) {
        this.right_limit_index = rightLimitIndex;
    }

    public void setStreak(int streak) {
        this.streak = streak;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CategoryState that = (CategoryState) o;
        // Compares only the six fields declared here and does not call super.equals, so
        // BaseState's values play no part. hashCode uses the same six fields, so equal states also
        // have equal hashes.
        return category_id == that.category_id && category_status_id == that.category_status_id &&
                longest_streak == that.longest_streak && streak == that.streak && number == that.number &&
                Objects.equals(right_limit_index, that.right_limit_index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category_id, category_status_id, longest_streak, streak, number, right_limit_index);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(category_id);
        dest.writeInt(category_status_id);
        dest.writeInt(longest_streak);
        dest.writeInt(streak);
        dest.writeInt(number);
        dest.writeSerializable(right_limit_index);
    }
}
