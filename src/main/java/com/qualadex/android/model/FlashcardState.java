/*
 * Models one user's answer to a flashcard within a category, moving between a database row, JSON
 * through its @Expose fields, and a Parcel. The cursor constructor maps the integer column correct
 * to a Boolean that can also be null, and reads a bookmarked count that only a query such as
 * PROJECTION_BOOKMARKS supplies. raw_answer_data holds the answer as JSON text and is parsed on
 * demand into hotspot, numeric or ordered-response entries. bookmarked is local: it travels
 * through a parcel but is neither written to ContentValues nor compared in equals.
 */
package com.qualadex.android.model;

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

import java.util.Objects;

/**
 * The user's answer to a flashcard within a category: its status (a flashcard_statuses id, 0 when
 * never answered), whether it was correct (null when not graded), the seconds spent, when it was
 * answered and the raw answer data (what was selected or typed, as JSON).
 */
@Api(path = "flashcard_states")
public class FlashcardState extends BaseState {

    /**
     * The state columns of a row of the ProductAssociations flashcards view, with whether the
     * flashcard is bookmarked in its category.
     */
    public static final String[] PROJECTION_BOOKMARKS = {
            "flashcard_states.flashcard_id",
            "flashcard_states.category_id",
            "flashcard_states.flashcard_status_id",
            "flashcard_states.correct",
            "flashcard_states.time_in_seconds",
            "(SELECT count(*) FROM bookmarks WHERE bookmarks.bookmarkable_type='Flashcard' AND bookmarks.bookmarkable_id=flashcards.id"
                    + " AND bookmarks.context_id=categories.id AND bookmarks.deleted=0) AS bookmarked"
    };

    /**
     * With category_id, names the flashcard and category this answer belongs to; equals compares
     * both.
     */
    @Expose
    private int flashcard_id;
    @Expose
    private int category_id;
    /**
     * A flashcard_statuses id; FlashcardStatus maps these ids to names.
     */
    @Expose
    private int flashcard_status_id;
    /**
     * A Boolean object rather than a primitive, so "not graded" can be null.
     */
    @Expose
    private Boolean correct;
    @Expose
    private int time_in_seconds;
    @Expose
    private long answered_at;
    /**
     * JSON text, which the getRawAnswerDataAs methods parse.
     */
    @Expose
    private String raw_answer_data;

    // Local Dynamic Fields
    private boolean bookmarked;

    /**
     * Lets Android rebuild a state from a Parcel through the protected parcel constructor.
     */
    public static final Parcelable.Creator<FlashcardState> CREATOR = new Parcelable.Creator<FlashcardState>() {
        @Override
        public FlashcardState createFromParcel(Parcel parcel) {
            return new FlashcardState(parcel);
        }

        @Override
        public FlashcardState[] newArray(int size) {
            return new FlashcardState[size];
        }
    };

    public FlashcardState() {
        super();
    }

    /**
     * Starts an unanswered record: status 0, correct null, time 0 and answered_at 0.
     */
    public FlashcardState(int flashcardId, int categoryId) {
        super();

        this.flashcard_id = flashcardId;
        this.category_id = categoryId;
    }

    public FlashcardState(Cursor cursor) {
        super(cursor);

        this.flashcard_id = CursorColumns.getInt(cursor, "flashcard_id", 0);
        this.category_id = CursorColumns.getInt(cursor, "category_id", 0);
        this.flashcard_status_id = CursorColumns.getInt(cursor, "flashcard_status_id", 0);
        // Kept as an Integer so a SQL NULL stays null; a 1 becomes true and any other number
        // becomes false, so 0 and 2 both give false.
        Integer correct = CursorColumns.getInteger(cursor, "correct");
        this.correct = correct != null ? correct == 1 : null;
        this.time_in_seconds = CursorColumns.getInt(cursor, "time_in_seconds", 0);
        this.answered_at = CursorColumns.getLong(cursor, "answered_at", 0);
        this.raw_answer_data = CursorColumns.getString(cursor, "raw_answer_data", null);
        // The value is a count of matching bookmarks, so a count of 1 or 2 gives true; a missing
        // column falls back to 0, which gives false.
        this.bookmarked = CursorColumns.getInt(cursor, "bookmarked", 0) > 0;
    }

    /**
     * The reads must follow the write order of writeToParcel, after the base class's fields.
     */
    protected FlashcardState(Parcel parcel) {
        super(parcel);

        this.flashcard_id = parcel.readInt();
        this.category_id = parcel.readInt();
        this.flashcard_status_id = parcel.readInt();
        // Reads back the Boolean or null written by writeSerializable, keeping the three-way
        // value.
        this.correct = (Boolean) parcel.readSerializable();
        this.time_in_seconds = parcel.readInt();
        this.answered_at = parcel.readLong();
        this.raw_answer_data = parcel.readString();
        this.bookmarked = parcel.readInt() == 1;
    }

    /**
     * bookmarked is left out because it is computed from the bookmarks table when the row is
     * queried.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("flashcard_id", flashcard_id);
        contentValues.put("category_id", category_id);
        contentValues.put("flashcard_status_id", flashcard_status_id);
        // A null value is stored as null, which the cursor constructor reads back as not graded.
        contentValues.put("correct", correct);
        contentValues.put("time_in_seconds", time_in_seconds);
        contentValues.put("answered_at", answered_at);
        contentValues.put("raw_answer_data", raw_answer_data);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.FlashcardStates.CONTENT_URI;
    }

    public boolean getBookmarked() {
        return bookmarked;
    }

    public int getCategoryId() {
        return category_id;
    }

    @Nullable
    public Boolean getCorrect() {
        return correct;
    }

    public int getFlashcardStatusId() {
        return flashcard_status_id;
    }

    public String getRawAnswerData() {
        return raw_answer_data;
    }

    @NonNull
    public HotspotEntry getRawAnswerDataAsHotspotEntry() {
        // Each of these parses the current raw_answer_data again; nothing is cached on this
        // object.
        return HotspotEntry.fromJson(raw_answer_data);
    }

    @NonNull
    public AnswerNumericEntry getRawAnswerDataAsNumericEntry() {
        return AnswerNumericEntry.fromJson(raw_answer_data);
    }

    @NonNull
    public OrderedResponseEntry getRawAnswerDataAsOrderedResponseEntry() {
        return OrderedResponseEntry.fromJson(raw_answer_data);
    }

    public int getTimeInSeconds() {
        return time_in_seconds;
    }

    public void setAnsweredAt(long answeredAt) {
        this.answered_at = answeredAt;
    }

    public void setCorrect(@Nullable Boolean correct) {
        this.correct = correct;
    }

    public void setFlashcardStatusId(int flashcardStatusId) {
        this.flashcard_status_id = flashcardStatusId;
    }

    public void setRawAnswerData(String rawAnswerData) {
        this.raw_answer_data = rawAnswerData;
    }

    public void setTimeInSeconds(int timeInSeconds) {
        this.time_in_seconds = timeInSeconds;
    }

    /**
     * Compares the deleted flag from the base class but not bookmarked, so toggling a bookmark
     * alone leaves two states equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlashcardState that = (FlashcardState) o;
        return flashcard_id == that.flashcard_id && category_id == that.category_id &&
                flashcard_status_id == that.flashcard_status_id && time_in_seconds == that.time_in_seconds &&
                answered_at == that.answered_at && isDeleted() == that.isDeleted() &&
                Objects.equals(correct, that.correct) && Objects.equals(raw_answer_data, that.raw_answer_data);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares, so equal states always hash alike.
        return Objects.hash(flashcard_id, category_id, flashcard_status_id, correct, time_in_seconds, answered_at, raw_answer_data);
    }

    @Override
    public String toString() {
        return "FlashcardState{flashcard_id=" + flashcard_id + ", category_id=" + category_id + ", status=" + flashcard_status_id
                + ", correct=" + correct + "}";
    }

    /**
     * The write order here defines the read order in the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(flashcard_id);
        dest.writeInt(category_id);
        dest.writeInt(flashcard_status_id);
        dest.writeSerializable(correct);
        dest.writeInt(time_in_seconds);
        dest.writeLong(answered_at);
        dest.writeString(raw_answer_data);
        // Written as 1 or 0; the parcel constructor treats only 1 as true.
        dest.writeInt(bookmarked ? 1 : 0);
    }
}
