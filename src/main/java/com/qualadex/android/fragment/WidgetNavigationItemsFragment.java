/*
 * Shows, as a dashboard widget, one tappable row per navigation item of a group whose id is read
 * from the widget's config. onCreate parses the config into a group id, hands it to a
 * WidgetViewModel from this fragment's ViewModelProvider, then observes that view model's data.
 * onResume asks the view model to load, and each delivery rebuilds the rows through
 * WidgetRowsFragment's clearRows and addRow. The view model has its arguments before loadData
 * runs, because onCreate always precedes onResume.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.annotations.Expose;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.WidgetViewModel;

import java.util.ArrayList;

/**
 * Dashboard widget with the navigation items of the navigation group in its config
 * ("navigation_group_id"), through WidgetViewModel. An item opens its destination.
 */
public class WidgetNavigationItemsFragment extends WidgetRowsFragment {

    private WidgetViewModel mWidgetViewModel;

    /**
     * Holds only the group id read from the widget's config JSON; a missing key leaves it 0.
     */
    private static class Config {
        @Expose
        int navigation_group_id;
    }

    public static WidgetNavigationItemsFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                            @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetNavigationItemsFragment fragment = new WidgetNavigationItemsFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no group (an empty or unreadable config) the view model loads nothing and the
        // widget shows only its title.
        int navigationGroupId = 0;
        // Any parse failure is logged and swallowed, so the id stays 0 and the widget is still
        // built.
        try {
            Config config = AssetFactory.createAssetFromResponse(Config.class, mDashboardWidgetAsset.getConfig());
            if (config != null) {
                navigationGroupId = config.navigation_group_id;
            }
        } catch (Exception ex) {
            Debug.w("Error deserializing Navigation Items widget config");
        }
        mWidgetViewModel = new ViewModelProvider(this).get(WidgetViewModel.class);
        mWidgetViewModel.setArguments(mNavigationItemAsset, navigationGroupId, false);
        // Observed with the fragment as lifecycle owner, so deliveries stop once it is destroyed.
        mWidgetViewModel.getData().observe(this, this::showNavigationItems);
    }

    @Override
    public void onResume() {
        super.onResume();

        mWidgetViewModel.loadData(mContext);
    }

    private void showNavigationItems(@Nullable ArrayList<NavigationItemAsset> navigationItemAssets) {
        Debug.v("navigationItemAssets: %s", navigationItemAssets);
        // Rows are cleared first so that a reload replaces the list instead of appending to it; a
        // null list leaves the widget with no rows.
        clearRows();
        if (navigationItemAssets == null) {
            return;
        }
        for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {
            // Each lambda captures its own loop item, so every row opens the item it shows;
            // mContext must be an Activity for the cast to succeed.
            addRow(navigationItemAsset.getName(), null, v -> FragmentFactory.setFragment((Activity) mContext, navigationItemAsset));
        }
    }
}
