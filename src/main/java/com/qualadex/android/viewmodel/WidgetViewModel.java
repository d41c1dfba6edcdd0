/*
 * Loads the navigation items of one group for a widget, leaving out ids hidden for tiered users.
 * Each item receives the dashboard name extra from the parent navigation item, and item counts are
 * filled in only when requested. setArguments must be called before doWork; a group id of 0 makes
 * doWork return null rather than an empty list.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.List;

public class WidgetViewModel extends BaseViewModel<ArrayList<NavigationItemAsset>>
{
    NavigationItemAsset mNavigationItemAsset;
    private int mNavigationGroupAssetId;
    boolean mIncludeNavItemCounts;

    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset, int navigationGroupAssetId, boolean includeNavItemCounts)
    {
        mNavigationItemAsset = navigationItemAsset;
        mNavigationGroupAssetId = navigationGroupAssetId;
        mIncludeNavItemCounts = includeNavItemCounts;
    }

    @Override
    ArrayList<NavigationItemAsset> doWork(@NonNull Context context)
    {
        ArrayList<NavigationItemAsset> navigationItemAssets = null;

        // Callers must handle a null result when no group id was set.
        if(mNavigationGroupAssetId != 0)
        {
            List<Integer> excludeIds = Utils.getHiddenNavItemIdsTieredUsers(context);
            navigationItemAssets = AssetHelper.loadNavigationItemsByGroupIdWithOwnership(context, mNavigationGroupAssetId, excludeIds);
            for(NavigationItemAsset foundNavigationItemAsset: navigationItemAssets)
            {
                // Copies the parent item's dashboard name onto each child.
                Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, foundNavigationItemAsset);
                if(mIncludeNavItemCounts)
                {
                    AssetHelper.setNavItemCounts(context, foundNavigationItemAsset);
                }
            }
        }

        return navigationItemAssets;
    }
}
