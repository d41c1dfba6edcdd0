/*
 * Loads a saved user quiz by the navigation item's id and works out the review screen summary from
 * it. The summary holds correct and incorrect counts, total seconds and the category's longest
 * streak, and the quiz's flashcards are returned with it. setArguments must be called first. If
 * the quiz does not load, the default LoaderData is returned, with an empty holder and an empty
 * list.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;

import java.util.ArrayList;

public class CustomQuizReviewViewModel extends BaseViewModel<CustomQuizReviewViewModel.LoaderData> {
    private NavigationItemAsset mNavigationItemAsset;

    /**
     * Both fields start non-null, so callers get empty values rather than null when no quiz is
     * found.
     */
    public static class LoaderData {
        public CategoryInfoHolder categoryInfoHolder = new CategoryInfoHolder();
        public ArrayList<FlashcardAsset> flashcardAssets = new ArrayList<>();
    }

    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigation item: %s", navigationItemAsset);
        mNavigationItemAsset = navigationItemAsset;
    }

    @Override
    LoaderData doWork(@NonNull Context context) {
        Debug.v();

        LoaderData loaderData = new LoaderData();

        // Load User Quiz with all of its Category and Flashcards included.
        UserQuizAsset userQuizAsset = AssetHelper.loadUserQuizWithFlashcards(context, mNavigationItemAsset.getId(), true);

        if (userQuizAsset != null) {
            int correctCount = 0;
            int totalTime = 0;

            // Calculate results for Summary portion of the Review screen.
            for (FlashcardAsset flashcardAsset : userQuizAsset.getFlashcardAssets()) {
                FlashcardState flashcardState = flashcardAsset.getFlashcardState();
                if (flashcardState != null) {
                    // getCorrect is a Boolean; null counts as not correct, and the null check
                    // guards the unboxing.
                    if (flashcardState.getCorrect() != null && flashcardState.getCorrect()) {
                        correctCount++;
                    }
                    // Time is summed for every flashcard with a state, whatever its answer.
                    totalTime += flashcardState.getTimeInSeconds();
                }
            }

            loaderData.flashcardAssets = userQuizAsset.getFlashcardAssets();

            CategoryState categoryState = AssetHelper.loadCategoryState(context.getContentResolver(), userQuizAsset.getCategoryId());

            // Populate CategoryInfo Object as to not use too much of a hack.
            CategoryInfo categoryInfo = new CategoryInfo();
            // The display name comes from the navigation item, not from the quiz.
            categoryInfo.setName(mNavigationItemAsset.getName());
            // With no category state, the streak is 0.
            categoryInfo.longestStreak = (categoryState != null) ? categoryState.getLongestStreak() : 0;
            loaderData.categoryInfoHolder.categoryInfoList.add(categoryInfo);
            loaderData.categoryInfoHolder.allCorrectTotal = correctCount;
            // Every flashcard not counted correct counts as incorrect, including those without
            // state. For example, 10 cards with 6 correct and 1 lacking state give 4 incorrect.
            loaderData.categoryInfoHolder.allIncorrectTotal = loaderData.flashcardAssets.size() - correctCount;
            loaderData.categoryInfoHolder.allTime = totalTime;
        }

        return loaderData;
    }
}
