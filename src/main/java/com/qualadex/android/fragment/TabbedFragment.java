package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * One tab of the home screen: shows the screen of its navigation item (a dashboard's widgets, or
 * the catalog) in its own container.
 */
public class TabbedFragment extends BaseFragment {

    public static TabbedFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        TabbedFragment fragment = new TabbedFragment();
        fragment.setArguments(createArguments(navigationItemAsset));
        return fragment;
    }

    static Bundle createArguments(@NonNull NavigationItemAsset navigationItemAsset) {
        Bundle args = new Bundle();
        args.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        return args;
    }

    /**
     * The screen a tab shows for a destination: the widgets of "home" and "dashboard", the catalog
     * for "catalog"; null for any other destination.
     */
    @Nullable
    static Fragment createTabContentFragment(@NonNull NavigationItemAsset navigationItemAsset) {
        String destination = navigationItemAsset.getNavigationDestination();
        if ("catalog".equals(destination)) {
            return CatalogFragment.newInstance(navigationItemAsset);
        } else if ("home".equals(destination) || "dashboard".equals(destination)) {
            return DashboardFragment.newInstance(navigationItemAsset);
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_tabbed, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored tab keeps the screen the fragment manager restores.
        if (savedInstanceState == null) {
            showTabContent(mNavigationItemAsset);
        }
    }

    /**
     * Shows the screen of a navigation item in the tab's container.
     */
    void showTabContent(@NonNull NavigationItemAsset navigationItemAsset) {
        Fragment fragment = createTabContentFragment(navigationItemAsset);
        Debug.v("destination: %s, fragment: %s", navigationItemAsset.getNavigationDestination(), fragment);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.tab_container, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Steps back inside the tab; false when the tab has nothing to step back through. A single
     * screen has none; TabbedInnerFragment steps back to its first inner tab.
     */
    public boolean navigateBack() {
        return false;
    }
}
