/*
 * Loads the CategoryAsset for one selected category in the background. For user quiz destinations
 * no lookup is made; an asset is built in memory from the selected id and the navigation item's
 * name. Other destinations load the category through AssetHelper. setArguments must run before
 * doWork, which dereferences the navigation item.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

public class CategoryAssetViewModel extends BaseViewModel<CategoryAsset> {

    private NavigationItemAsset mNavigationItemAsset;
    /**
     * Used either as the id of the in-memory asset or as the id to look up.
     */
    private int mCategoryId;

    @Override
    CategoryAsset doWork(@NonNull Context context) {
        CategoryAsset categoryAsset;
        if (NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination())) {
            Debug.v("Custom quiz");
            categoryAsset = new CategoryAsset();
            categoryAsset.setId(mCategoryId);
            categoryAsset.setName(mNavigationItemAsset.getName());
        } else {
            categoryAsset = AssetHelper.loadCategory(context.getContentResolver(), mCategoryId, false, false);
        }
        Debug.v("categoryAsset: %s", categoryAsset);
        return categoryAsset;
    }

    /**
     * Sets the arguments for the ViewModel.
     *
     * @param navigationItemAsset      Display item.
     * @param categoryId                    Selected category id.
     */
    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset, int categoryId) {
        mNavigationItemAsset = navigationItemAsset;
        mCategoryId = categoryId;
    }
}
