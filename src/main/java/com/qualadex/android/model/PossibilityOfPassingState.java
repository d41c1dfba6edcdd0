/*
 * Carries one possibility-of-passing record through three forms: a database row, read by the
 * Cursor constructor and written by getContentValues; a Parcel, read by the Parcel constructor and
 * written by writeToParcel; and Gson JSON through the @Expose fields. Each number maps to a column
 * of the same name. The segment list is stored as one JSON text column and parcelled as one
 * string, both produced with SEGMENTS_TYPE and read back through setSegments. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, after the BaseState
 * part.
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
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.ui.PossibilityOfPassingView;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The backend's estimate of the user's possibility of passing (a percentage), when it was
 * calculated (seconds; 0 while still calculating), the answers it considered and how many more
 * are needed before the next adjustment, with the segments of the scale. Computed by the backend
 * and only downloaded.
 */
@Api(path = "possibility_of_passing_states")
public class PossibilityOfPassingState extends BaseState {

    /**
     * Captures the generic element type so Gson builds an ArrayList of Segment objects rather than
     * of plain maps; both directions of serialization use it, so stored text and parsed lists
     * match.
     */
    private static final Type SEGMENTS_TYPE = new TypeToken<ArrayList<PossibilityOfPassingView.Segment>>() {
    }.getType();

    @Expose
    private int user_id;
    @Expose
    private int possibility_of_passing;
    @Expose
    private long calculated_at;
    @Expose
    private int questions_answered;
    @Expose
    private int questions_considered;
    @Expose
    private int next_adjustment;
    /**
     * Starts empty so a state built with the no-arg constructor returns an empty list from
     * getSegments rather than null.
     */
    @Expose
    private ArrayList<PossibilityOfPassingView.Segment> segments = new ArrayList<>();

    /**
     * Android rebuilds parcelled states through this creator, which delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PossibilityOfPassingState> CREATOR = new Parcelable.Creator<PossibilityOfPassingState>() {
        @Override
        public PossibilityOfPassingState createFromParcel(Parcel parcel) {
            return new PossibilityOfPassingState(parcel);
        }

        @Override
        public PossibilityOfPassingState[] newArray(int size) {
            return new PossibilityOfPassingState[size];
        }
    };

    public PossibilityOfPassingState() {
        super();
    }

    /**
     * Passes 0 as each number's default and null as the segments default, which setSegments turns
     * into an empty list.
     */
    public PossibilityOfPassingState(Cursor cursor) {
        super(cursor);

        this.user_id = CursorColumns.getInt(cursor, "user_id", 0);
        this.possibility_of_passing = CursorColumns.getInt(cursor, "possibility_of_passing", 0);
        this.calculated_at = CursorColumns.getLong(cursor, "calculated_at", 0);
        this.questions_answered = CursorColumns.getInt(cursor, "questions_answered", 0);
        this.questions_considered = CursorColumns.getInt(cursor, "questions_considered", 0);
        this.next_adjustment = CursorColumns.getInt(cursor, "next_adjustment", 0);
        setSegments(CursorColumns.getString(cursor, "segments", null));
    }

    /**
     * Reads in the same order writeToParcel writes: BaseState's part first, then the six numbers,
     * then the segment JSON; reordering either side shifts every later value.
     */
    protected PossibilityOfPassingState(Parcel parcel) {
        super(parcel);

        this.user_id = parcel.readInt();
        this.possibility_of_passing = parcel.readInt();
        this.calculated_at = parcel.readLong();
        this.questions_answered = parcel.readInt();
        this.questions_considered = parcel.readInt();
        this.next_adjustment = parcel.readInt();
        setSegments(parcel.readString());
    }

    /**
     * Parses the segment JSON with SEGMENTS_TYPE; null text, or the JSON literal null, leaves an
     * empty list, so the field stays non-null after both constructors.
     */
    private void setSegments(String json) {
        ArrayList<PossibilityOfPassingView.Segment> parsed = json != null ? new Gson().fromJson(json, SEGMENTS_TYPE) : null;
        this.segments = parsed != null ? parsed : new ArrayList<>();
    }

    /**
     * Adds this record's columns to BaseState's values; segments is written as JSON text, e.g. an
     * empty list becomes [], which setSegments reads back as an empty list.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("user_id", user_id);
        contentValues.put("possibility_of_passing", possibility_of_passing);
        contentValues.put("calculated_at", calculated_at);
        contentValues.put("questions_answered", questions_answered);
        contentValues.put("questions_considered", questions_considered);
        contentValues.put("next_adjustment", next_adjustment);
        contentValues.put("segments", new Gson().toJson(segments, SEGMENTS_TYPE));
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.PossibilityOfPassingStates.CONTENT_URI;
    }

    public long getCalculatedAt() {
        return calculated_at;
    }

    public int getNextAdjustment() {
        return next_adjustment;
    }

    public int getPossibilityOfPassing() {
        return possibility_of_passing;
    }

    public int getQuestionsAnswered() {
        return questions_answered;
    }

    public int getQuestionsConsidered() {
        return questions_considered;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this state and what it later
     * stores or parcels.
     */
    @NonNull
    public ArrayList<PossibilityOfPassingView.Segment> getSegments() {
        return segments;
    }

    /**
     * Writes BaseState's part, then the fields in the order the Parcel constructor reads them;
     * segments goes as JSON text rather than as parcelled objects, so this path relies on Gson,
     * not on Segment being Parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(user_id);
        dest.writeInt(possibility_of_passing);
        dest.writeLong(calculated_at);
        dest.writeInt(questions_answered);
        dest.writeInt(questions_considered);
        dest.writeInt(next_adjustment);
        dest.writeString(new Gson().toJson(segments, SEGMENTS_TYPE));
    }
}
