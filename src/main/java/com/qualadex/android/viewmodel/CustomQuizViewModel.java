/*
 * Lists the user's saved quizzes as navigation items, each with a status text. The text is built
 * from stored category state, flashcard count, correct answers and total time, the last two
 * queried from flashcard states. The purchase flag of the passed navigation item sets the
 * destinations: purchased quizzes open in quiz or question style depending on review-after-finish,
 * and the others point to upgrade. setNavigationItemAsset must be called before doWork.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserQuizAsset;
import com.qualadex.android.provider.DatabaseContract;

import java.util.ArrayList;

public class CustomQuizViewModel extends BaseViewModel<ArrayList<NavigationItemAsset>> {
    private NavigationItemAsset mNavigationItemAsset;

    /**
     * Uses a count(*) aggregate over flashcard states whose category matches and whose correct
     * column equals "1". Returns 0 when the cursor is null or has no row, and closes the cursor
     * before returning.
     */
    private int getCorrectAnswerCount(Context context, int categoryId) {
        int total = 0;
        String selection = "category_id=? AND correct=?";
        Cursor cursor = context.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI,
                new String[]{"count(*)"}, selection, new String[]{String.valueOf(categoryId), "1"},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                total = cursor.getInt(0);
            }
            cursor.close();
        }
        return total;
    }

    /**
     * Sums time_in_seconds over the category's flashcard states, returning 0 for a null or empty
     * cursor.
     */
    private int getTotalTime(Context context, int categoryId) {
        int total = 0;
        String selection = "category_id=?";
        Cursor cursor = context.getContentResolver().query(DatabaseContract.FlashcardStates.CONTENT_URI,
                new String[]{"sum(time_in_seconds)"}, selection,
                new String[]{String.valueOf(categoryId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                total = cursor.getInt(0);
            }
            cursor.close();
        }
        return total;
    }

    /**
     * Key under which each item's status text is stored in its extra bundle, for readers of the
     * returned items.
     */
    public static final String EXTRA_CUSTOM_QUIZ_STATUS_TEXT = "extra_custom_quiz_status_text";

    @Override
    ArrayList<NavigationItemAsset> doWork(@NonNull Context context) {
        Debug.v();

        ArrayList<NavigationItemAsset> navigationItemAssets = new ArrayList<>();

        // Determine if Category has been purchased.
        boolean purchased = mNavigationItemAsset.isPurchased();

        // Each quiz triggers two extra queries, one for correct answers and one for total time.
        for (UserQuizAsset userQuizAsset : AssetHelper.loadUserQuizzesWithStates(context, true)) {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
            navigationItemAsset.setId(userQuizAsset.getId());
            navigationItemAsset.setName(userQuizAsset.getQuizName());
            if (purchased) {
                navigationItemAsset.setPurchased(true);
                navigationItemAsset.setNavigationDestination(userQuizAsset.isReviewAfterFinish() ? "internal_user_quiz_item_quiz_style" : "internal_user_quiz_item_questions_style");
                // The resource id carries the quiz's category id, the same id the counting queries
                // below use.
                navigationItemAsset.setResourceId(userQuizAsset.getCategoryId());
            } else {
                navigationItemAsset.setPurchased(false);
                navigationItemAsset.setNavigationDestination("upgrade");
            }

            int correctAnswerCount = getCorrectAnswerCount(context, userQuizAsset.getCategoryId());
            int totalTime = getTotalTime(context, userQuizAsset.getCategoryId());

            // Arguments in order are the state status id, the state number, the flashcard count,
            // the correct answers and the total seconds.
            String quizStatusText = QuizUtils.getQuizStatusText(context, userQuizAsset.getCategoryStateStatusId(), userQuizAsset.getCategoryStateNumber(), userQuizAsset.getFlashcardIds().length, correctAnswerCount, totalTime);
            navigationItemAsset.getExtraBundle().putString(EXTRA_CUSTOM_QUIZ_STATUS_TEXT, quizStatusText);

            navigationItemAssets.add(navigationItemAsset);
        }

        return navigationItemAssets;
    }

    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }
}
