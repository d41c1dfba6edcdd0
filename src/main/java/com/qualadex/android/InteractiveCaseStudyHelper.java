package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.GroupingAsset;

import java.util.ArrayList;

/**
 * Interactive case studies: groupings whose questions (their flashcard items) are worked through
 * as one case.
 */
public final class InteractiveCaseStudyHelper {

    private InteractiveCaseStudyHelper() {
    }

    /**
     * Loads the case's questions with the user's states and sets the grouping's progress state:
     * 1 when none is answered, 4 when all are, else 2.
     */
    @WorkerThread
    public static void loadCaseStudyInfo(@NonNull Context context, @NonNull GroupingAsset groupingAsset) {
        ArrayList<FlashcardAsset> flashcardAssets = AssetHelper.loadQuizGroupingFlashcards(context, groupingAsset.getId());
        int answered = 0;
        for (FlashcardAsset flashcardAsset : flashcardAssets) {
            if (flashcardAsset.getFlashcardState() != null && flashcardAsset.getFlashcardState().getFlashcardStatusId() != 0) {
                answered++;
            }
        }
        Debug.v("grouping: %d, answered: %d of %d", groupingAsset.getId(), answered, flashcardAssets.size());
        groupingAsset.setState(answered == 0 ? 1 : answered == flashcardAssets.size() ? 4 : 2);
    }
}
