/*
 * Loads the tabs of an asset tray on a worker thread. setGroupingId picks the grouping; doWork
 * fetches that grouping's tab groupings and then fills each tab with the topics of the tab's own
 * grouping id. The result is the list the loader returned, mutated in place and kept in its order.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.GroupingAsset;

import java.util.ArrayList;

public class AssetTrayTabsViewModel extends BaseViewModel<ArrayList<GroupingAsset>> {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private int mGroupingId;

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    public void setGroupingId(int groupingId) {

        // Store parameters.
        mGroupingId = groupingId;
    }

    // ------------------------------------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------------------------------------

    @WorkerThread
    @Override
    ArrayList<GroupingAsset> doWork(@NonNull Context context) {

        ArrayList<GroupingAsset> groupingAssets = AssetHelper.loadAssetTrayTabs(context, mGroupingId);

        // Load the topics of each grouping asset.
        for (GroupingAsset groupingAsset : groupingAssets) {

            // This runs one topic query per tab, so load cost grows with the tab count. The id
            // used is the tab's own, not mGroupingId.
            groupingAsset.setAssets(AssetHelper.loadTopicsForGroupingId(context, groupingAsset.getId()));
        }

        return groupingAssets;
    }
}
