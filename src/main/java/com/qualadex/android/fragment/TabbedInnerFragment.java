/*
 * Builds one inner tab per navigation item found in the group's extra bundle, tags each tab with
 * its item, and shows the chosen item's screen through TabbedFragment.showTabContent. The selected
 * position is saved with the instance state. After recreation that tab is selected again, but its
 * screen is not rebuilt. Tab selections made after setup replace the container's content, and
 * navigateBack jumps to the first tab.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.model.NavigationItemAsset;

import java.util.ArrayList;

/**
 * The tab of a dashboard group: inner tabs, one per dashboard or catalog of the group (as
 * BottomNavigationViewModel attached them under "bundle_extra_inner_dashboards"), each showing
 * that screen. The preferred dashboard's inner tab is selected first, else the first one.
 */
public class TabbedInnerFragment extends TabbedFragment implements TabLayout.OnTabSelectedListener {

    /**
     * Read in onViewCreated; with no arguments the preferred id is taken as 0.
     */
    static final String ARGS_PREFERRED_DASHBOARD_ID = "args_preferred_dashboard_id";
    private static final String STATE_SELECTED_TAB = "state_selected_tab";

    private TabLayout mTabLayout;
    /**
     * Set in onCreate and never null afterwards; it is empty when the extra is missing, and then
     * no tabs are built and nothing is shown.
     */
    private ArrayList<NavigationItemAsset> mInnerNavigationItemAssets;

    public static TabbedInnerFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset, int preferredDashboardId) {
        TabbedInnerFragment fragment = new TabbedInnerFragment();
        Bundle args = createArguments(navigationItemAsset);
        args.putInt(ARGS_PREFERRED_DASHBOARD_ID, preferredDashboardId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParcelableArrayList returns null when the key is absent, which the next check
        // replaces with an empty list.
        mInnerNavigationItemAssets = mNavigationItemAsset.getExtraBundle().getParcelableArrayList("bundle_extra_inner_dashboards");
        if (mInnerNavigationItemAssets == null) {
            mInnerNavigationItemAssets = new ArrayList<>();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // super.onViewCreated is not called, so TabbedFragment does not place the group's own
        // navigation item in the container; only the chosen inner tab's screen is shown.
        mTabLayout = view.findViewById(R.id.tabs);
        mTabLayout.setVisibility(View.VISIBLE);

        int preferredDashboardId = getArguments() != null ? getArguments().getInt(ARGS_PREFERRED_DASHBOARD_ID) : 0;
        // Starts from the saved position, or 0 on first creation, and the loop overrides it with
        // the preferred dashboard. For example, with three inner items where the second is
        // preferred, selectedIndex becomes 1. If several items match, the last one wins.
        int selectedIndex = savedInstanceState != null ? savedInstanceState.getInt(STATE_SELECTED_TAB) : 0;
        for (int i = 0; i < mInnerNavigationItemAssets.size(); i++) {
            NavigationItemAsset innerNavigationItemAsset = mInnerNavigationItemAssets.get(i);
            // Tabs are added unselected (false), so building the list selects nothing until the
            // select call below.
            mTabLayout.addTab(mTabLayout.newTab().setText(innerNavigationItemAsset.getName()).setTag(innerNavigationItemAsset), false);
            if (savedInstanceState == null && Utils.isPreferredDashboard(innerNavigationItemAsset, preferredDashboardId)) {
                selectedIndex = i;
            }
        }
        Debug.v("inner tabs: %d, selected: %d", mInnerNavigationItemAssets.size(), selectedIndex);
        // getTabAt returns null for an index out of range, for example when there are no inner
        // items; then no tab is selected and no screen is shown.
        TabLayout.Tab selectedTab = mTabLayout.getTabAt(selectedIndex);
        if (selectedTab != null) {
            selectedTab.select();
            // A restored tab keeps the screen the fragment manager restores.
            if (savedInstanceState == null) {
                // The screen gets a new NavigationItemAsset built from the tab's tag, not the tag
                // object itself.
                showTabContent(new NavigationItemAsset((NavigationItemAsset) selectedTab.getTag()));
            }
        }
        // The listener is attached only after the initial select. Otherwise that select would fire
        // onTabSelected and show the screen a second time, or replace the screen restored after
        // recreation.
        mTabLayout.addOnTabSelectedListener(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTabLayout != null) {
            // mTabLayout is still null if the view was never created, and then no position is
            // saved.
            outState.putInt(STATE_SELECTED_TAB, mTabLayout.getSelectedTabPosition());
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each new selection replaces the container's screen. Selecting the tab that is already
        // selected rebuilds nothing, because onTabReselected is empty.
        showTabContent(new NavigationItemAsset((NavigationItemAsset) tab.getTag()));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Back from a later inner tab returns to the first one.
     */
    @Override
    public boolean navigateBack() {
        // Position 0, or -1 when no tab is selected, returns false so the caller handles back
        // itself.
        if (mTabLayout != null && mTabLayout.getSelectedTabPosition() > 0) {
            TabLayout.Tab firstTab = mTabLayout.getTabAt(0);
            if (firstTab != null) {
                // select fires onTabSelected, which replaces the screen with the first inner tab's
                // screen.
                firstTab.select();
                return true;
            }
        }
        return false;
    }
}
