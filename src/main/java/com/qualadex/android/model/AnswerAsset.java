/*
 * Represents one answer of a flashcard in three forms that must stay in step: a database row
 * (PROJECTION, the Cursor constructor and getContentValues), a Parcel (the Parcel constructor and
 * writeToParcel), and in-memory state that adds what the user did on screen. The matrix grid
 * correctness is stored as a JSON text column and turned back into a list of booleans on load, and
 * the selection list is then sized to match it. Only the stored fields reach the database;
 * selected, expanded and the matrix selections travel only in the Parcel.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

/**
 * One answer of a flashcard: its content (HTML, or JSON for a numeric entry), whether it is
 * correct, its place in an ordered response (correct_order) and, for a matrix grid, which columns
 * are correct. selected, expanded and the matrix selections are what the user did on screen.
 */
@Api(path = "answers")
public class AnswerAsset extends BaseAsset {

    /**
     * The sort_order column feeds the order field.
     */
    public static final String[] PROJECTION = {
            "answers.id",
            "answers.flashcard_id",
            "answers.content",
            "answers.correct",
            "answers.correct_order",
            "answers.rationale",
            "answers.matrix_grid_correct",
            "answers.sort_order"
    };

    @Expose
    private int flashcard_id;
    @Expose
    private String content;
    @Expose
    private boolean correct;
    @Expose
    private int correct_order;
    @Expose
    private String rationale;
    /**
     * Starts empty rather than null, so a row without grid data still gives an empty selection
     * list, and readList has a list to fill.
     */
    @Expose
    private ArrayList<Boolean> matrix_grid_correct = new ArrayList<>();
    @Expose
    private int order;

    // Local Dynamic Fields
    private boolean selected;
    private boolean expanded;
    private ArrayList<Boolean> matrixGridSelected = new ArrayList<>();

    public static final Parcelable.Creator<AnswerAsset> CREATOR = new Parcelable.Creator<AnswerAsset>() {
        @Override
        public AnswerAsset createFromParcel(Parcel parcel) {
            return new AnswerAsset(parcel);
        }

        @Override
        public AnswerAsset[] newArray(int size) {
            return new AnswerAsset[size];
        }
    };

    public AnswerAsset() {
        super();
    }

    public AnswerAsset(Cursor cursor) {
        super(cursor);

        this.flashcard_id = CursorColumns.getInt(cursor, "flashcard_id", 0);
        this.content = CursorColumns.getString(cursor, "content", null);
        this.correct = CursorColumns.getBoolean(cursor, "correct", false);
        this.correct_order = CursorColumns.getInt(cursor, "correct_order", 0);
        this.rationale = CursorColumns.getString(cursor, "rationale", null);
        // The column holds JSON such as [true,false,true]; a null column keeps the empty list.
        String matrixGridCorrect = CursorColumns.getString(cursor, "matrix_grid_correct", null);
        if (matrixGridCorrect != null) {
            this.matrix_grid_correct = new Gson().fromJson(matrixGridCorrect, new TypeToken<ArrayList<Boolean>>() {
            }.getType());
        }
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
        // Runs after the grid is parsed, so each grid column gets an unselected slot: a
        // three-entry grid gives [false,false,false].
        resetMatrixGridSelected();
    }

    protected AnswerAsset(Parcel parcel) {
        super(parcel);

        this.flashcard_id = parcel.readInt();
        this.content = parcel.readString();
        this.correct = parcel.readInt() == 1;
        this.correct_order = parcel.readInt();
        this.rationale = parcel.readString();
        // readList appends to the lists created by the field initializers, which run before this
        // body; the read order must match writeToParcel exactly.
        parcel.readList(this.matrix_grid_correct, Boolean.class.getClassLoader());
        this.order = parcel.readInt();
        this.selected = parcel.readInt() == 1;
        this.expanded = parcel.readInt() == 1;
        parcel.readList(this.matrixGridSelected, Boolean.class.getClassLoader());
    }

    /**
     * Replaces the list outright, so any earlier selections are dropped.
     */
    private void resetMatrixGridSelected() {
        matrixGridSelected = new ArrayList<>();
        for (int i = 0; i < matrix_grid_correct.size(); i++) {
            matrixGridSelected.add(false);
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("flashcard_id", flashcard_id);
        contentValues.put("content", content);
        contentValues.put("correct", correct);
        contentValues.put("correct_order", correct_order);
        contentValues.put("rationale", rationale);
        // Serialized back into the JSON text that the Cursor constructor parses.
        contentValues.put("matrix_grid_correct", new Gson().toJson(matrix_grid_correct));
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Answers.CONTENT_URI;
    }

    /**
     * The correct numeric entry of a numeric-entry flashcard, which the content holds as JSON.
     */
    public AnswerNumericEntry getAnswerAsNumericEntry() {
        // Null or malformed content yields an empty entry, never null.
        return AnswerNumericEntry.fromJson(content);
    }

    public boolean getCorrect() {
        return correct;
    }

    public int getCorrectOrder() {
        return correct_order;
    }

    public ArrayList<Boolean> getMatrixGridCorrect() {
        return matrix_grid_correct;
    }

    public ArrayList<Boolean> getMatrixGridSelected() {
        return matrixGridSelected;
    }

    public String getRawContent() {
        return content;
    }

    public String getRawRationale() {
        return rationale;
    }

    public String getText() {
        return content;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(flashcard_id);
        dest.writeString(content);
        // Booleans are written as 1 or 0 and read back by comparing with 1.
        dest.writeInt(correct ? 1 : 0);
        dest.writeInt(correct_order);
        dest.writeString(rationale);
        dest.writeList(matrix_grid_correct);
        dest.writeInt(order);
        // Screen state is written here too, unlike in getContentValues.
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(expanded ? 1 : 0);
        dest.writeList(matrixGridSelected);
    }
}
