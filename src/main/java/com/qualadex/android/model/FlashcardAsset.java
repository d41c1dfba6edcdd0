/*
 * Models a flashcard that moves between three forms: a database row (the cursor constructor and
 * getContentValues), JSON through its @Expose fields, and a Parcel (the parcel constructor and
 * writeToParcel, which must keep the same field order). The category id, user state, answers,
 * associated assets, scenario box and rating are local fields filled through setters after
 * loading. getAttachments and getExhibitTopics pick out entries of the associated list by type and
 * association context. A copy rebuilt from a parcel carries the state and answers, but starts with
 * an empty associated list, no scenario box and no rating state.
 */
package com.qualadex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.annotation.AssetType;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A question card of any question type (multiple choice, matrix grid, cloze, highlight, numeric
 * entry, hotspot...) with its rationale, key takeaway and exam tip. Loaded within a category it
 * carries that category's id and the user's state; its answers and associated assets (topics,
 * attachments, decks) are loaded on demand.
 */
@Api(path = "flashcards")
@AssetType(type = "Flashcard")
public class FlashcardAsset extends BaseAsset {

    /**
     * Column names are prefixed with the table so a query joining other tables stays unambiguous.
     * category_id is not listed here, so the cursor constructor finds it only when the query
     * supplies it from elsewhere.
     */
    public static final String[] PROJECTION = {
            "flashcards.id",
            "flashcards.question",
            "flashcards.question_type",
            "flashcards.rationale",
            "flashcards.key_takeaway",
            "flashcards.exam_tip",
            "flashcards.blank_text_columns",
            "flashcards.column_headers",
            "flashcards.exhibit_button_text",
            "flashcards.scenario_topic_id",
            "flashcards.sort_order"
    };

    @Expose
    private String question;
    @Expose
    private String question_type;
    @Expose
    private String rationale;
    @Expose
    private String key_takeaway;
    @Expose
    private String exam_tip;
    /**
     * An int read with a fallback of 0 when loaded from a cursor.
     */
    @Expose
    private int blank_text_columns;
    /**
     * Held in the database as one JSON array string, not as separate rows.
     */
    @Expose
    private ArrayList<String> column_headers = new ArrayList<>();
    @Expose
    private String exhibit_button_text;
    @Expose
    private int scenario_topic_id;
    /**
     * Kept in the database column sort_order, not a column named order.
     */
    @Expose
    private int order;

    // Local Dynamic Fields
    private int categoryId;
    /**
     * Null until a caller sets it; getCorrect and getTimeInSeconds fall back to null and 0 in that
     * case.
     */
    private FlashcardState flashcardState;
    private ArrayList<AnswerAsset> answers = new ArrayList<>();
    private ArrayList<AssetAssociable> assetAssociables = new ArrayList<>();
    /**
     * Set only through setScenarioBox; no constructor here fills it.
     */
    private TopicAsset scenarioBox;
    /**
     * Null until set or until getRatingState creates it on first use.
     */
    private RatingState ratingState;

    /**
     * Lets Android rebuild a card from a Parcel through the protected parcel constructor.
     */
    public static final Parcelable.Creator<FlashcardAsset> CREATOR = new Parcelable.Creator<FlashcardAsset>() {
        @Override
        public FlashcardAsset createFromParcel(Parcel parcel) {
            return new FlashcardAsset(parcel);
        }

        @Override
        public FlashcardAsset[] newArray(int size) {
            return new FlashcardAsset[size];
        }
    };

    public FlashcardAsset() {
        super();
    }

    /**
     * Each column is read by its unqualified name, passing a fallback of null or 0.
     */
    public FlashcardAsset(Cursor cursor) {
        super(cursor);

        this.question = CursorColumns.getString(cursor, "question", null);
        this.question_type = CursorColumns.getString(cursor, "question_type", null);
        this.rationale = CursorColumns.getString(cursor, "rationale", null);
        this.key_takeaway = CursorColumns.getString(cursor, "key_takeaway", null);
        this.exam_tip = CursorColumns.getString(cursor, "exam_tip", null);
        this.blank_text_columns = CursorColumns.getInt(cursor, "blank_text_columns", 0);
        String columnHeaders = CursorColumns.getString(cursor, "column_headers", null);
        // When the column is null, column_headers keeps the empty list from its initializer.
        // Otherwise the JSON text is parsed, so ["A","B"] becomes a two-element list.
        if (columnHeaders != null) {
            this.column_headers = new Gson().fromJson(columnHeaders, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        this.exhibit_button_text = CursorColumns.getString(cursor, "exhibit_button_text", null);
        this.scenario_topic_id = CursorColumns.getInt(cursor, "scenario_topic_id", 0);
        this.order = CursorColumns.getInt(cursor, "sort_order", 0);
        // Read from the query's own columns, since PROJECTION has no category_id; the fallback is
        // 0.
        this.categoryId = CursorColumns.getInt(cursor, "category_id", 0);
    }

    /**
     * The reads must follow the exact order of writeToParcel; the base class reads its fields
     * first.
     */
    protected FlashcardAsset(Parcel parcel) {
        super(parcel);

        this.question = parcel.readString();
        this.question_type = parcel.readString();
        this.rationale = parcel.readString();
        this.key_takeaway = parcel.readString();
        this.exam_tip = parcel.readString();
        this.blank_text_columns = parcel.readInt();
        // readStringList appends into the list already created by the field initializer, which
        // runs before this constructor body.
        parcel.readStringList(this.column_headers);
        this.exhibit_button_text = parcel.readString();
        this.scenario_topic_id = parcel.readInt();
        this.order = parcel.readInt();
        this.categoryId = parcel.readInt();
        // A state written as null is read back as null.
        this.flashcardState = parcel.readParcelable(FlashcardState.class.getClassLoader());
        // Fills the answers list created by its initializer, using AnswerAsset.CREATOR to build
        // each element.
        parcel.readTypedList(this.answers, AnswerAsset.CREATOR);
    }

    /**
     * Writes the base columns plus this card's columns. categoryId and the other local fields are
     * not written.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();
        contentValues.put("question", question);
        contentValues.put("question_type", question_type);
        contentValues.put("rationale", rationale);
        contentValues.put("key_takeaway", key_takeaway);
        contentValues.put("exam_tip", exam_tip);
        contentValues.put("blank_text_columns", blank_text_columns);
        // The inverse of the cursor constructor's parse: an empty list is stored as [] and a
        // two-header list as ["A","B"].
        contentValues.put("column_headers", new Gson().toJson(column_headers));
        contentValues.put("exhibit_button_text", exhibit_button_text);
        contentValues.put("scenario_topic_id", scenario_topic_id);
        contentValues.put("sort_order", order);
        return contentValues;
    }

    @Override
    public Uri getDatabaseUri() {
        return DatabaseContract.Flashcards.CONTENT_URI;
    }

    @NonNull
    public ArrayList<AnswerAsset> getAnswers() {
        return answers;
    }

    @NonNull
    public ArrayList<AssetAssociable> getAssetAssociables() {
        return assetAssociables;
    }

    /**
     * The associated attachments shown with the question.
     */
    @NonNull
    public ArrayList<AttachmentAsset> getAttachments() {
        // A new list is built on each call, so adding to or removing from it leaves
        // assetAssociables unchanged.
        ArrayList<AttachmentAsset> attachments = new ArrayList<>();
        for (AssetAssociable assetAssociable : assetAssociables) {
            // An attachment is kept only when its association context is exactly "question";
            // attachments in any other context are skipped.
            if (assetAssociable instanceof AttachmentAsset && "question".equals(assetAssociable.getAssetAssociationAssetAContext())) {
                attachments.add((AttachmentAsset) assetAssociable);
            }
        }
        return attachments;
    }

    public int getBlankTextColumns() {
        return blank_text_columns;
    }

    public int getCategoryId() {
        return categoryId;
    }

    @NonNull
    public ArrayList<String> getColumnHeaders() {
        return column_headers;
    }

    /**
     * Whether the last answer was correct; null when not answered or not graded.
     */
    @Nullable
    public Boolean getCorrect() {
        // With no state set, the result is null, the same as a state that was never graded.
        return flashcardState != null ? flashcardState.getCorrect() : null;
    }

    public String getExamTip() {
        return exam_tip;
    }

    public String getExhibitButtonText() {
        return exhibit_button_text;
    }

    /**
     * The associated topics shown as exhibits.
     */
    @NonNull
    public ArrayList<TopicAsset> getExhibitTopics() {
        ArrayList<TopicAsset> exhibits = new ArrayList<>();
        for (AssetAssociable assetAssociable : assetAssociables) {
            // A topic is kept only when its association context is exactly "exhibit".
            if (assetAssociable instanceof TopicAsset && "exhibit".equals(assetAssociable.getAssetAssociationAssetAContext())) {
                exhibits.add((TopicAsset) assetAssociable);
            }
        }
        return exhibits;
    }

    public FlashcardState getFlashcardState() {
        return flashcardState;
    }

    public String getKeyTakeaway() {
        return key_takeaway;
    }

    public String getQuestion() {
        return question;
    }

    public String getQuestionType() {
        return question_type;
    }

    /**
     * Never null: a flashcard not rated has a state with no rating.
     */
    @NonNull
    public RatingState getRatingState() {
        // Created once with the card's id at that moment, type "Flashcard" and kind "stars". Later
        // calls return the same object until setRatingState replaces it.
        if (ratingState == null) {
            ratingState = new RatingState(id, "Flashcard", "stars");
        }
        return ratingState;
    }

    public String getRationale() {
        return rationale;
    }

    public TopicAsset getScenarioBox() {
        return scenarioBox;
    }

    public int getScenarioTopicId() {
        return scenario_topic_id;
    }

    public int getTimeInSeconds() {
        // 0 when no state has been set.
        return flashcardState != null ? flashcardState.getTimeInSeconds() : 0;
    }

    public void setAnswers(ArrayList<AnswerAsset> answers) {
        this.answers = answers;
    }

    public void setAssetAssociables(ArrayList<AssetAssociable> assetAssociables) {
        this.assetAssociables = assetAssociables;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setFlashcardState(FlashcardState flashcardState) {
        this.flashcardState = flashcardState;
    }

    public void setRatingState(RatingState ratingState) {
        this.ratingState = ratingState;
    }

    public void setScenarioBox(TopicAsset scenarioBox) {
        this.scenarioBox = scenarioBox;
    }

    /**
     * Equality uses the base fields, categoryId, question, question type, state and answers.
     * Rationale, takeaway, tip and the other display fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        FlashcardAsset that = (FlashcardAsset) o;
        return categoryId == that.categoryId &&
                Objects.equals(question, that.question) &&
                Objects.equals(question_type, that.question_type) &&
                Objects.equals(flashcardState, that.flashcardState) &&
                Objects.equals(answers, that.answers);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal cards always hash alike.
        return Objects.hash(super.hashCode(), categoryId, question, question_type);
    }

    @Override
    public String toString() {
        return "FlashcardAsset{id=" + id + ", categoryId=" + categoryId + ", questionType=" + question_type + ", state=" + flashcardState + "}";
    }

    /**
     * The write order here defines the read order in the parcel constructor; changing one without
     * the other corrupts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(question);
        dest.writeString(question_type);
        dest.writeString(rationale);
        dest.writeString(key_takeaway);
        dest.writeString(exam_tip);
        dest.writeInt(blank_text_columns);
        dest.writeStringList(column_headers);
        dest.writeString(exhibit_button_text);
        dest.writeInt(scenario_topic_id);
        dest.writeInt(order);
        dest.writeInt(categoryId);
        // Handles a null state, which the parcel constructor reads back as null.
        dest.writeParcelable(flashcardState, flags);
        dest.writeTypedList(answers);
    }
}
