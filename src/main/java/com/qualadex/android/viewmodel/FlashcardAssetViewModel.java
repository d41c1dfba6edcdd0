/*
 * Loads a single flashcard from local storage using the arguments stored by setArguments, which
 * must be called before doWork. The navigation destination decides two flags: whether the
 * flashcard's category can be ignored (user quizzes and discussion flashcards), and whether it has
 * no category at all (learning-module assets and quiz groupings). For user quizzes, the stored
 * category id is first looked up as a user quiz to find its real category id. The id and both
 * flags then go to AssetHelper.loadFlashcard.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.UserQuizAsset;

public class FlashcardAssetViewModel extends BaseViewModel<FlashcardAsset> {

    private int mFlashcardId;
    private int mCategoryId;
    private String mDestination;
    private boolean mJoinState;
    private boolean mJoinAssetTray;

    public void setArguments(int flashcardId,
                             int categoryId,
                             String destination,
                             boolean joinState,
                             boolean joinAssetTray) {
        Debug.v("flashcardId: %s, categoryId: %s, joinState: %b, joinAssetTray: %b",
                flashcardId, categoryId, joinState, joinAssetTray);
        mFlashcardId = flashcardId;
        mCategoryId = categoryId;
        mDestination = destination;
        mJoinState = joinState;
        mJoinAssetTray = joinAssetTray;
    }

    @Override
    FlashcardAsset doWork(@NonNull Context context) {
        // A local copy, so that the user-quiz remapping below does not overwrite mCategoryId for
        // later runs.
        int categoryId = mCategoryId;

        boolean isUserQuiz = NavigationDestination.isUserQuiz(mDestination);
        boolean isCategoryIndifferentFlashcard =
                isUserQuiz
                        || "internal_discussion_flashcard".equals(
                                mDestination);
        boolean isNoCategoryFlashcard =
                "internal_learning_module_asset".equals(mDestination)
                        || NavigationDestination.isQuizGrouping(mDestination);

        Debug.v("isUserQuiz: %b; isCategoryIndifferentFlashcard: %b; isNoCategoryFlashcard: %b",
                isUserQuiz, isCategoryIndifferentFlashcard, isNoCategoryFlashcard);

        if (isUserQuiz) {
            // Try to map the category ID given by a user quiz into a correct category ID.
            UserQuizAsset userQuizAsset =
                    AssetHelper.loadUserQuiz(context.getContentResolver(), mCategoryId);
            // If no user quiz is found, the original mCategoryId is used unchanged.
            if (userQuizAsset != null) {
                categoryId = userQuizAsset.getCategoryId();
            }
        }

        return AssetHelper.loadFlashcard(context,
                mFlashcardId,
                categoryId,
                mJoinState,
                mJoinAssetTray,
                isCategoryIndifferentFlashcard,
                isNoCategoryFlashcard);
    }

}
