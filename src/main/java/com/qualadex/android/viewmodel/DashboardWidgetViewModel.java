package com.qualadex.android.viewmodel;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the widgets for the home screen or a dashboard, and hides the checklist widget whenever a
 * to-do list widget is present.
 */
public class DashboardWidgetViewModel extends BaseViewModel<List<DashboardWidgetAsset>> {
    private NavigationItemAsset mNavigationItemAsset;

    /**
     * Null args keep the previously set navigation item.
     */
    public void setArguments(@Nullable Bundle args) {
        Debug.v("args: %s", args);

        if (args != null) {
            mNavigationItemAsset = args.getParcelable("key_navigation_item_asset");
        }
    }

    @Override
    List<DashboardWidgetAsset> doWork(@NonNull Context context) {
        Debug.v();

        List<DashboardWidgetAsset> dashboardWidgetAssets = new ArrayList<>();

        // A null item, or one that is neither home nor a dashboard, yields an empty list.
        if (mNavigationItemAsset != null) {
            // Check if the NavigationItemAsset is either Home or a Dashboard.
            if (NavigationDestination.isHome(mNavigationItemAsset.getNavigationDestination())) {
                // If it is then load all Dashboard Widget Assets.
                dashboardWidgetAssets = AssetHelper.loadDashboardWidgetAssets(context);
            } else if (NavigationDestination.isDashboard(mNavigationItemAsset.getNavigationDestination())) {
                // Otherwise, this is the regular path of loading specific Dashboard Widget Assets.
                dashboardWidgetAssets = AssetHelper.loadDashboardWidgetAssets(context, mNavigationItemAsset.getResourceId());
            }
        }

        // Filter out Dashboard Widget Assets based on the following criteria:
        // 1). Checklist needs to be filtered out in favor of TodoList
        List<DashboardWidgetAsset> filterDashboardWidgetAssets = new ArrayList<>(dashboardWidgetAssets);
        // The loops iterate over a copy, so removing from dashboardWidgetAssets does not
        // invalidate the iteration.
        for (DashboardWidgetAsset widgetAsset : filterDashboardWidgetAssets) {
            // Every checklist widget is dropped if any to-do list widget exists. Without one,
            // checklists stay.
            if ("checklist".equals(widgetAsset.getWidgetType())) {
                for (DashboardWidgetAsset otherWidgetAsset : filterDashboardWidgetAssets) {
                    if ("todo_list".equals(otherWidgetAsset.getWidgetType())) {
                        // Remove Checklist from view.
                        dashboardWidgetAssets.remove(widgetAsset);
                        break;
                    }
                }
            }
        }

        Debug.v("widgetAssets: %s", dashboardWidgetAssets.size());

        return dashboardWidgetAssets;
    }
}
