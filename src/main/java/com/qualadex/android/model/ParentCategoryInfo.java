package com.qualadex.android.model;

/**
 * The parent category shown above its subcategories; it sums the counts of the categories listed
 * after it.
 */
public class ParentCategoryInfo extends CategoryInfo {

    public ParentCategoryInfo(CategoryInfo categoryInfo) {
        super(categoryInfo);
    }
}
