/*
 * Loads the flashcards for one navigation item from local storage, then fills in answers for
 * certain question types. setArguments must be called before doWork. A destination of
 * "internal_quiz_grouping_review" reads the quiz grouping's flashcards; any other destination uses
 * the general flashcard loader with the item's resource id. Only flashcards whose question type is
 * Cloze / Dropdown or Highlight get their answers loaded and their saved selection restored. All
 * other flashcards are returned as loaded.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.Utils;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class FlashcardAssetsViewModel extends BaseViewModel<ArrayList<FlashcardAsset>> {

    private NavigationItemAsset mNavigationItemAsset;

    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigation item: %s", navigationItemAsset);
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    ArrayList<FlashcardAsset> doWork(@NonNull Context context) {
        Debug.v();

        // Retrieve the list of flashcards for the current item
        ArrayList<FlashcardAsset> flashcards;
        // Look for quiz grouping review
        if ("internal_quiz_grouping_review"
                .equals(mNavigationItemAsset.getNavigationDestination())) {
            // Retrieve flashcards for quiz review
            flashcards = AssetHelper.loadQuizGroupingFlashcards(context, mNavigationItemAsset.getResourceId());
        } else {
            // The third argument is passed as true on this path only; the quiz-review loader takes
            // no such flag.
            flashcards = AssetHelper.loadFlashcards(context, mNavigationItemAsset.getResourceId(), true);
        }

        // Attach answers to select type flashcards
        for (FlashcardAsset flashcard : flashcards) {
            if ("Cloze / Dropdown".equals(flashcard.getQuestionType())
                    || "Highlight".equals(flashcard.getQuestionType())) {
                // Answers are looked up by the flashcard id as a string.
                flashcard.setAnswers(
                        AssetHelper.loadAnswers(context.getContentResolver(),
                                String.valueOf(flashcard.getId())));
                // Called only after setAnswers, so the answers just loaded are in place when the
                // saved selection is restored.
                Utils.restoreAnswerSelectionFromState(flashcard);
            }
        }

        return flashcards;
    }

}
