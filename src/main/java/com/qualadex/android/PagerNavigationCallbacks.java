package com.qualadex.android;

import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;

/**
 * What the pages of a card set tell the pager hosting them: moves, swiping, and the answers given.
 */
public interface PagerNavigationCallbacks {

    void modelNext();

    void modelPrevious();

    void enableSwiping();

    void disableSwiping();

    /**
     * The question at this index was tagged with a flashcard status.
     */
    void flashcardColor(int question, int color);

    /**
     * The question at this index was answered (its state holds the answer).
     */
    void flashcardFlip(int question, FlashcardAsset flashcardAsset, CategoryAsset categoryAsset);

    /**
     * The answered question was looked at and the user moves on.
     */
    void flashcardReviewed(CategoryAsset categoryAsset);
}
