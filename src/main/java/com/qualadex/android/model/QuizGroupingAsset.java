package com.qualadex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A grouping of type "Quiz": its flashcards, loaded with their states, set its progress state.
 */
public class QuizGroupingAsset extends GroupingAsset {

    // Local Dynamic Fields
    private ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();

    public static final Parcelable.Creator<QuizGroupingAsset> CREATOR = new Parcelable.Creator<QuizGroupingAsset>() {
        @Override
        public QuizGroupingAsset createFromParcel(Parcel parcel) {
            return new QuizGroupingAsset(parcel);
        }

        @Override
        public QuizGroupingAsset[] newArray(int size) {
            return new QuizGroupingAsset[size];
        }
    };

    public QuizGroupingAsset(GroupingAsset groupingAsset) {
        super(groupingAsset);
    }

    protected QuizGroupingAsset(Parcel parcel) {
        super(parcel);
    }

    public ArrayList<FlashcardAsset> getFlashcardAssets() {
        return flashcardAssets;
    }

    /**
     * Keeps the flashcards and derives the state: 1 when none is answered, 4 when all are, else 2.
     */
    public void setFlashcardAssets(ArrayList<FlashcardAsset> flashcardAssets) {
        this.flashcardAssets = flashcardAssets;
        int answered = 0;
        for (FlashcardAsset flashcardAsset : flashcardAssets) {
            if (flashcardAsset.getFlashcardState() != null && flashcardAsset.getFlashcardState().getFlashcardStatusId() != 0) {
                answered++;
            }
        }
        setState(answered == 0 ? 1 : answered == flashcardAssets.size() ? 4 : 2);
    }
}
