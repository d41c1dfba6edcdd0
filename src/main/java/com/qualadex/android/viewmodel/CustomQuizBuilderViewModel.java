/*
 * Builds the category tree shown by the custom quiz builder: top-level categories, each with its
 * direct children, ordered by PurchaseOrderHelper. The category types come from the navigation
 * item's extras. custom_quiz uses one type id, and custom_quiz_grouping uses every type in that
 * grouping. When those give no types, the resource ids of flashcard navigation items are used.
 * setNavigationItemAsset must be called first, because doWork dereferences it.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class CustomQuizBuilderViewModel extends BaseViewModel<ArrayList<CategoryInfo>> {
    private NavigationItemAsset mNavigationItemAsset;

    /**
     * Loads two levels only, with one child query per parent; grandchildren are not loaded.
     */
    private ArrayList<CategoryInfo> loadCategoriesOfTypes(@NonNull Context context, @Nullable HashSet<Integer> categoryTypeIds) {
        Debug.v();

        String parentId = "0"; // Top-level categories only
        ArrayList<CategoryInfo> parentCategoryAssets = new ArrayList<>(AssetHelper.loadCategories(context.getContentResolver(), categoryTypeIds, parentId, null, null, null, false, false, false));
        Debug.v("parentCategoryAssets: %s", parentCategoryAssets.size());

        for (CategoryInfo parentCategoryAsset : parentCategoryAssets) {
            // Load Child Categories with Current Category as the parent.
            parentCategoryAsset.subcategoryInfos.addAll(AssetHelper.loadCategories(context.getContentResolver(), categoryTypeIds, String.valueOf(parentCategoryAsset.getId()), null, null, null, false, false, false));
            Debug.v("childCategoryAssets: %s", parentCategoryAsset.subcategoryInfos.size());
        }

        // Only the top-level list is passed to the sort, so the result follows that order.
        PurchaseOrderHelper.sortCategoryInfos(parentCategoryAssets, PurchaseOrderHelper.getInstance(context).getPurchaseData(), false, true);

        return parentCategoryAssets;
    }

    @Override
    ArrayList<CategoryInfo> doWork(@NonNull Context context) {
        Debug.v();

        String sourceNavigationDestination = mNavigationItemAsset.getExtraBundle().getString("key_bundle_extra_custom_quiz_source_navigation_destination");
        // getInt gives 0 when the key is missing, and the > 0 check below treats that as no type.
        int sourceResourceId = mNavigationItemAsset.getExtraBundle().getInt("key_bundle_extra_custom_quiz_source_resource_id");
        Debug.v("sourceNavigationDestination: %s, sourceResourceId: %d", sourceNavigationDestination, sourceResourceId);

        ArrayList<CategoryInfo> allCategoryAssets = new ArrayList<>();

        // With no source destination, an empty list is returned and the flashcard fallback is not
        // used.
        if (sourceNavigationDestination != null) {
            // LinkedHashSet drops duplicate ids and keeps insertion order, which sets the order of
            // the per-type groups below.
            final HashSet<Integer> categoryTypeIds = new LinkedHashSet<>();
            switch (sourceNavigationDestination) {
                case "custom_quiz":
                    if (sourceResourceId > 0) {
                        categoryTypeIds.add(sourceResourceId);
                    }
                    break;
                case "custom_quiz_grouping":
                    for (CategoryTypeAsset categoryTypeAsset : AssetHelper.loadGroupingCategoryTypeAssets(context, sourceResourceId)) {
                        categoryTypeIds.add(categoryTypeAsset.getId());
                    }
                    break;
            }
            Debug.v("categoryTypeIds: %s", categoryTypeIds);

            // This branch also covers unrecognised destinations. All fallback types are loaded and
            // sorted together as one tree.
            if (categoryTypeIds.size() == 0) {
                for (NavigationItemAsset navigationItemAsset : AssetHelper.loadNavigationItems(context, new String[]{"flashcard_categories", "flashcards"})) {
                    categoryTypeIds.add(navigationItemAsset.getResourceId());
                }

                allCategoryAssets.addAll(loadCategoriesOfTypes(context, categoryTypeIds));
            } else {
                // Each type is loaded and sorted separately, and the results are appended. For
                // example, types {4, 9} give the sorted tree of type 4 followed by that of type 9.
                for (int categoryTypeId : categoryTypeIds) {
                    // An anonymous HashSet subclass whose initializer adds the single captured id.
                    allCategoryAssets.addAll(loadCategoriesOfTypes(context, new HashSet<Integer>() {{
                        add(categoryTypeId);
                    }}));
                }
            }
        }

        return allCategoryAssets;
    }

    public void setNavigationItemAsset(NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }
}
