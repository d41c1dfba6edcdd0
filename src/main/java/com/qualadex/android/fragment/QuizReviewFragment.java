/*
 * Shows the results screen after a quiz: a title built from the quiz's category and its top-level
 * ancestor, plus a performance stats view. For "internal_quiz_review" it loads category data
 * through a CategoriesViewModel, and each result refreshes the title and stats. For
 * "internal_quiz_grouping_review" it titles the screen with the navigation item's name, hides the
 * longest streak, and animates stats computed from the flashcards the base class loads. The base
 * class hands in those flashcards through updateFlashcards, which also reruns the category refresh
 * with whatever holder has arrived so far.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.ui.PerformanceStatsView;
import com.qualadex.android.viewmodel.CategoriesViewModel;

public class QuizReviewFragment extends ReviewFragment {

    private CategoriesViewModel mCategoriesViewModel;

    private CategoryInfo mParentCategoryInfo;

    private PerformanceStatsView mPerformanceStatsView;

    private TextView mQuizCategory;
    private TextView mQuizTitle;

    /**
     * Walks up parent ids by recursion, loading each parent through AssetHelper, and returns the
     * highest category reached. If a parent cannot be loaded (null), the walk stops and the
     * current category is returned. Example: category 12 with parent 5, and 5 with parent 0,
     * returns category 5.
     */
    private CategoryAsset getRootCategory(@NonNull CategoryAsset categoryAsset) {
        int parentCategoryId = categoryAsset.getParentCategoryId();
        // A parent id of 0 marks a top-level category.
        if (parentCategoryId != 0) {
            CategoryAsset parentCategoryAsset = AssetHelper.loadCategory(mContext.getContentResolver(), parentCategoryId, false, false);
            if (parentCategoryAsset != null) {
                categoryAsset = getRootCategory(parentCategoryAsset);
            }
        }
        return categoryAsset;
    }

    /**
     * The navigation item goes under "key_navigation_item_asset", the same key the other factories
     * in these files use.
     */
    public static QuizReviewFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v("navigationItemAsset: %s", navigationItemAsset);
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        QuizReviewFragment quizReviewFragment = new QuizReviewFragment();
        quizReviewFragment.setArguments(arguments);
        return quizReviewFragment;
    }

    /**
     * updateQuizTitle runs before setData because it sets mParentCategoryInfo, so the stats view
     * gets the first category of the new holder rather than the old one.
     */
    private void updateCategoriesData(CategoryInfoHolder categoryInfoHolder) {
        mCategoryInfoHolder = categoryInfoHolder;
        updateQuizTitle();
        mPerformanceStatsView.setData(mNavigationItemAsset, mCategoryInfoHolder, mParentCategoryInfo, false, true);
    }

    private void updateQuizTitle() {
        Debug.v();
        // A null or empty holder leaves the title, the category label and mParentCategoryInfo as
        // they were.
        if (mCategoryInfoHolder != null && mCategoryInfoHolder.categoryInfoList.size() != 0) {
            mParentCategoryInfo = mCategoryInfoHolder.categoryInfoList.get(0);
            if (mParentCategoryInfo != null) {
                CategoryAsset rootCategory = getRootCategory(mParentCategoryInfo);
                // Root and category are matched by name, not id. A top-level category is its own
                // root, so the extra label is hidden. Otherwise the label shows the root's name
                // above the category's own title.
                boolean rootCategoryIsMainCategory = rootCategory.getName() != null && rootCategory.getName().equals(mParentCategoryInfo.getName());
                mQuizTitle.setText(mParentCategoryInfo.getName());
                if (rootCategoryIsMainCategory) {
                    mQuizCategory.setVisibility(View.GONE);
                } else {
                    mQuizCategory.setText(rootCategory.getName());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only plain quiz reviews load categories. The category id is the item's resource id, and
        // it is put on a new NavigationItemAsset built from the current one rather than on
        // mNavigationItemAsset itself. super.onCreate runs first, so the base class's flashcard
        // loading is already started.
        if (mNavigationItemAsset.getNavigationDestination().equals("internal_quiz_review")) {
            NavigationItemAsset navigationItemAsset = new NavigationItemAsset(mNavigationItemAsset);
            navigationItemAsset.getExtraBundle().putInt("extra_categories_category_id", mNavigationItemAsset.getResourceId());
            mCategoriesViewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);
            mCategoriesViewModel.setArguments(navigationItemAsset, false);
            mCategoriesViewModel.getData().observe(this, categoryInfoHolder -> updateCategoriesData(categoryInfoHolder));
            mCategoriesViewModel.loadData(mContext);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mView = inflater.inflate(R.layout.fragment_review_quiz, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setToolbarTitle(getString(R.string.quiz_results));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mQuizCategory = view.findViewById(R.id.lbl_quiz_category);
        mQuizTitle = view.findViewById(R.id.lbl_quiz_title);
        mPerformanceStatsView = view.findViewById(R.id.performance_stats);
        // The observer may not have fired yet, so the stats view can get a null holder and
        // category here and is set again once data arrives.
        mPerformanceStatsView.setData(mNavigationItemAsset, mCategoryInfoHolder, mParentCategoryInfo, false, true);

        // Grouping reviews load no category data, so the title comes from the item's name, and the
        // longest streak is hidden both in the stats view and in its label.
        if ("internal_quiz_grouping_review".equals(mNavigationItemAsset.getNavigationDestination())) {
            mQuizTitle.setText(mNavigationItemAsset.getName());
            mPerformanceStatsView.setLongestStreakVisible(false);
            view.findViewById(R.id.lbl_longest_streak).setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateFlashcards() {
        Debug.v();
        updateCategoriesData(mCategoryInfoHolder);
        if ("internal_quiz_grouping_review".equals(mNavigationItemAsset.getNavigationDestination())) {
            // Cards whose correct flag is null count as wrong. Example: 4 cards, 3 correct, times
            // 10, 20, 30 and 41 s give a total of 101 and an average of 25 by integer division.
            // With no cards the average is 0 instead of a division by zero. outerCounts is passed
            // as a fixed 0.
            int totalAnswered = mFlashcards.size();
            int correctCount = 0;
            int totalTime = 0;
            for (FlashcardAsset flashcardAsset : mFlashcards) {
                if (Boolean.TRUE.equals(flashcardAsset.getCorrect())) {
                    correctCount++;
                }
                totalTime += flashcardAsset.getTimeInSeconds();
            }
            final int outerCounts = 0;
            int averageTime = totalAnswered != 0 ? (totalTime / totalAnswered) : 0;
            mPerformanceStatsView.startPerformanceSectionAnimations(correctCount, totalAnswered, outerCounts, averageTime, null);
        }
    }

    /**
     * The base class calls this only from the scenario observer, which it starts only for scenario
     * reviews.
     */
    @Override
    protected void updateScenario() {
        Debug.v();
    }

    /**
     * Quiz stats are drawn in updateFlashcards instead, which runs right after this in the same
     * observer.
     */
    @Override
    protected void updateStats() {
        Debug.v();
    }

}
