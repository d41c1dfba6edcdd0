/*
 * Holds a list of category rows together with totals over the whole list. The class only stores
 * values, so whatever fills categoryInfoList must also fill the totals; nothing here keeps them in
 * step.
 */
package com.qualadex.android.model;

import java.util.ArrayList;

/**
 * A category list with the totals over all of its categories.
 */
public class CategoryInfoHolder {

    public ArrayList<CategoryInfo> categoryInfoList = new ArrayList<>();
    public int quizTotal;
    public int quizCompleted;
    public int allIncorrectTotal;
    public int allCorrectTotal;
    public int allRedTotal;
    public int allYellowTotal;
    public int allGreenTotal;
    public int allSavedTotal;
    public int allRedPurchased;
    public int allYellowPurchased;
    public int allGreenPurchased;
    public int allSavedPurchased;
    public int allUnansweredPurchased;
    public int allUnansweredTotal;
    public int allLongestStreak;
    public long allTime;
}
