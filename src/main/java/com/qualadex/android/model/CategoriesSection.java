package com.qualadex.android.model;

/**
 * A section header in a category list (its name is the title); it has no counts of its own.
 */
public class CategoriesSection extends CategoryInfo {

    public CategoriesSection(String title) {
        super();

        setName(title);
    }
}
