/*
 * Builds the bottom navigation for the active user on a worker thread, as a map from nav item id
 * to item in display order. doWork picks a navigation group by the user's classification, falls
 * back to a generic group, and applies an alternate group id when one is set. It loads that
 * group's items and keeps only those the user owns, with further filtering for dashboard groups,
 * dashboards and upgrade entries. Kept items get the group name in their extra bundle, and
 * dashboards also get their dashboard name through shouldDisplayDashboard. No user or no
 * resolvable group yields an empty map.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.AppDashboardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationGroupAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BottomNavigationViewModel extends BaseViewModel<LinkedHashMap<Integer, NavigationItemAsset>> {

    /**
     * Extra-bundle key under which each kept nav item carries the name of the group it was loaded
     * from.
     */
    public static final String KEY_NAVIGATION_GROUP_NAME = "key_navigation_group_name";

    // ------------------------------------------------------------------------------------------------------
    // Helper Methods
    // ------------------------------------------------------------------------------------------------------

    private boolean shouldDisplayDashboard(@NonNull Context context,
                                           @NonNull NavigationItemAsset navigationItemAsset,
                                           @NonNull PurchaseOrderHelper.Data data) {

        // Returns false when no dashboard asset loads for the item's resource id. Otherwise, a
        // dashboard not flagged hidden-until-purchase shows, and a flagged one shows only if its
        // id is among the purchased dashboard ids. On true, the dashboard's name is written to the
        // item's bundle as a side effect.
        boolean shouldDisplay = false;

        // Show the dashboard unless it is hidden until purchased and not purchased.
        AppDashboardAsset appDashboardAsset = AssetHelper.loadAppDashboardAsset(context, navigationItemAsset.getResourceId());

        if (appDashboardAsset != null) {

            if (!appDashboardAsset.getHiddenShowOnPurchase() || data.purchasedDashboardsIds.contains(appDashboardAsset.getId())) {

                shouldDisplay = true;
                navigationItemAsset.getExtraBundle().putString("key_dashboard_name", appDashboardAsset.getName());
            }
        }

        return shouldDisplay;
    }

    // ------------------------------------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------------------------------------

    @WorkerThread
    @Override
    LinkedHashMap<Integer, NavigationItemAsset> doWork(@NonNull Context context) {

        Debug.v();

        // LinkedHashMap keeps entries in put order, which follows the loaded item order. A
        // repeated id replaces the earlier item but keeps its first position.
        LinkedHashMap<Integer, NavigationItemAsset> navigationItemAssetMap = new LinkedHashMap<>();

        // Load the active user.
        UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));

        if (userAsset != null) {

            NavigationGroupAsset navigationGroupAsset = null;
            String classification = userAsset.getClassification();
            Debug.v("classification: %s", classification);

            // With a classification such as pro, the group dashboard_nav_pro is tried first. An
            // empty or null classification, or a missing group, falls back to dashboard_nav.
            if (!TextUtils.isEmpty(classification)) {
                navigationGroupAsset = AssetHelper.loadNavigationGroupByName(context, "dashboard_nav_" + classification);
            }

            if (navigationGroupAsset == null) {
                navigationGroupAsset = AssetHelper.loadNavigationGroupByName(context, "dashboard_nav");
            }

            // Override the navigation group we use if necessary (e.g. for Apptimize testing).
            int alternateDashboardNavId = ApptimizeHelper.getAlternateDashboardNav(context);
            Debug.v("alternateDashboardNavId: %d", alternateDashboardNavId);

            // A positive alternate id replaces the chosen group only if that group loads;
            // otherwise the classification-based choice stands.
            if (alternateDashboardNavId > 0) {

                NavigationGroupAsset alternateNavigationGroupAsset = AssetHelper.loadNavigationGroup(context, alternateDashboardNavId);
                Debug.v("alternateNavigationGroupAsset: %s", alternateNavigationGroupAsset);

                // Replace if the asset is valid.
                if (alternateNavigationGroupAsset != null) {
                    navigationGroupAsset = alternateNavigationGroupAsset;
                }
            }

            Debug.v("navigationGroupAsset: %s", navigationGroupAsset);

            if (navigationGroupAsset != null) {

                // Load hidden navigation item ids for tiered users.
                List<Integer> hiddenNavItemIdsTieredUsers =
                        Utils.getHiddenNavItemIdsTieredUsers(context);

                // The tiered-user hidden ids are passed to this loader and again to each inner
                // dashboard group's load below.
                ArrayList<NavigationItemAsset> navigationItemAssets =
                        AssetHelper.loadNavigationItemsByGroupId(context, navigationGroupAsset.getId(), hiddenNavItemIdsTieredUsers);

                // Override the "Home Dashboard" if necessary (e.g. for Apptimize testing).
                int alternateDashboardId = ApptimizeHelper.getAlternateHomeDashboardId(context);

                // The first loaded item is treated as home. Its resource id is swapped before the
                // purchase checks, so if that item is a dashboard, shouldDisplayDashboard later
                // evaluates the alternate dashboard.
                if (alternateDashboardId > 0 && navigationItemAssets.size() > 0) {
                    NavigationItemAsset homeNavigationItemAsset = navigationItemAssets.get(0);
                    homeNavigationItemAsset.setResourceId(alternateDashboardId);
                }

                // Load the purchase data.
                PurchaseOrderHelper.Data data = PurchaseOrderHelper.getInstance(context).getPurchaseData();
                // The same purchase data drives both the owned nav item check and the purchased
                // dashboard check.
                Debug.v("itemsOwned: %s", data.purchasedNavigationItemIds);

                for (NavigationItemAsset navigationItemAsset : navigationItemAssets) {

                    Debug.v("navigationItemAsset: %s", navigationItemAsset);

                    // Show the navigation item if it is associated with the purchase order. Otherwise, hide it.
                    if (data.purchasedNavigationItemIds.contains(navigationItemAsset.getId())) {

                        String navigationDestination = navigationItemAsset.getNavigationDestination();

                        // A dashboard group is shown only if it contains at least one child nav item the user
                        // qualifies for; those child nav items are attached to it.
                        if ("dashboard_group".equals(navigationDestination)) {
                            Debug.v("dashboard_group");
                            ArrayList<NavigationItemAsset> innerDashboardNavigationItemAssets = new ArrayList<>();

                            // The group item's resource id is used as the id of the inner
                            // navigation group whose items are checked.
                            for (NavigationItemAsset innerNavigationItemAsset : AssetHelper.loadNavigationItemsByGroupId(context, navigationItemAsset.getResourceId(),
                                    hiddenNavItemIdsTieredUsers)) {
                                Debug.v("group: navItem: %s", innerNavigationItemAsset);

                                // Only dashboards and catalogs are handled; other destinations are ignored.
                                switch (innerNavigationItemAsset.getNavigationDestination()) {
                                    case "dashboard":

                                        // Dashboards will display based on hidden on purchase logic.
                                        if (shouldDisplayDashboard(context, innerNavigationItemAsset, data)) {
                                            innerDashboardNavigationItemAssets.add(innerNavigationItemAsset);
                                        }

                                        break;

                                    case "catalog":
                                        // Catalogs are always shown.
                                        innerDashboardNavigationItemAssets.add(innerNavigationItemAsset);
                                        break;
                                }
                            }

                            // For example, a group whose only child is an unpurchased
                            // hidden-until-purchase dashboard ends with size 0 and is dropped.
                            int size = innerDashboardNavigationItemAssets.size();
                            Debug.v("size: %d", size);

                            // Attach the inner nav items to this nav item.
                            if (size > 0) {
                                navigationItemAsset.getExtraBundle().putParcelableArrayList("bundle_extra_inner_dashboards", innerDashboardNavigationItemAssets);

                            } else {
                                // Skip adding this nav item.
                                continue;
                            }

                        } else if ("dashboard".equals(navigationDestination)) {
                            Debug.v("dashboard");

                            // A dashboard that should not display is skipped; one that shows
                            // already has its dashboard name set.
                            if (!shouldDisplayDashboard(context, navigationItemAsset, data)) {
                                continue;
                            }
                        } else if (NavigationDestination.isUpgradeDestination(navigationDestination)) {
                            // Upgrade entries are recognized by
                            // NavigationDestination.isUpgradeDestination. Any other destination
                            // passes through without extra checks once it is owned.
                            Debug.v("upgrade");

                            // When the user has upgraded, remove the upgrade nav item.
                            if (UserHelper.isPaidUser(context)) {
                                continue;
                            }
                        }

                        // Only items that pass every check reach this point. Each gets the chosen
                        // group's name, which is the alternate group's name when the alternate id
                        // replaced the group.
                        navigationItemAsset.getExtraBundle().putString(KEY_NAVIGATION_GROUP_NAME, navigationGroupAsset.getName());
                        navigationItemAssetMap.put(navigationItemAsset.getId(), navigationItemAsset);
                    }
                }
            }
        }

        return navigationItemAssetMap;
    }
}
