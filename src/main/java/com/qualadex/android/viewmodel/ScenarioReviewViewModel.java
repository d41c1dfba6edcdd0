package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TopicAsset;

/**
 * Loads the scenario topic of the category a scenario review shows (the navigation item's
 * resource id). Null when the category has no scenario.
 */
public class ScenarioReviewViewModel extends BaseViewModel<TopicAsset> {

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private NavigationItemAsset mNavigationItemAsset;

    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset) {
        mNavigationItemAsset = navigationItemAsset;
    }

    @WorkerThread
    @Override
    TopicAsset doWork(@NonNull Context context) {
        Debug.v();
        return mNavigationItemAsset != null ? AssetHelper.loadScenarioTopic(context, mNavigationItemAsset.getResourceId()) : null;
    }
}
