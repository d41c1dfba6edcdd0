package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * A category row of a category list, with the counts the list shows: quiz totals, the state
 * values, answered colours (all and purchased only), bookmarks, correctness, time and the
 * subcategories it sums over.
 */
public class CategoryInfo extends CategoryAsset {

    public int quizTotal;
    public int quizFreeTotal;
    public int category_state_status_id;
    public int category_state_longest_streak;
    public int category_state_number;
    public int longestStreak;
    public int incorrect;
    public int correct;
    public int red;
    public int yellow;
    public int green;
    public int saved;
    public int savedRed;
    public int savedYellow;
    public int savedGreen;
    public int redPurchased;
    public int yellowPurchased;
    public int greenPurchased;
    public int savedPurchased;
    public int unansweredPurchased;
    public int unansweredTotal;
    public long time;
    public ArrayList<CategoryInfo> subcategoryInfos = new ArrayList<>();

    public CategoryInfo() {
        super();
    }

    /**
     * Takes the category's fields and, when it has a state, the state's values.
     */
    public CategoryInfo(CategoryAsset categoryAsset) {
        super(categoryAsset);

        CategoryState categoryState = getCategoryState();
        if (categoryState != null) {
            category_state_status_id = categoryState.getCategoryStatusId();
            category_state_longest_streak = categoryState.getLongestStreak();
            category_state_number = categoryState.getNumber();
        }
    }
}
