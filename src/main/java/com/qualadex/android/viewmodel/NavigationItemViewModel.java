/*
 * Loads the navigation items belonging to one navigation group, passing null as the third
 * argument. It then fills in each item's counts before returning the list. The group id comes from
 * setNavigationGroupAssetId and is 0 if that setter has not been called.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

public class NavigationItemViewModel extends BaseViewModel<ArrayList<NavigationItemAsset>> {

    private int mNavigationGroupAssetId;

    @Override
    ArrayList<NavigationItemAsset> doWork(@NonNull Context context) {
        ArrayList<NavigationItemAsset> assets =
                AssetHelper.loadNavigationItemsByGroupIdWithOwnership(
                        context, mNavigationGroupAssetId, null);
        for (NavigationItemAsset asset : assets) {
            // Changes each item in place, so the returned list already carries its counts.
            AssetHelper.setNavItemCounts(context, asset);
        }
        return assets;
    }

    public void setNavigationGroupAssetId(int navigationGroupAssetId) {
        mNavigationGroupAssetId = navigationGroupAssetId;
    }

}
