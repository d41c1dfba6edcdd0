/*
 * Builds a dashboard from the widgets that DashboardWidgetViewModel loads for the navigation item
 * in the fragment's arguments. The view model is observed from onCreate and loaded again on each
 * onResume. Each posted list goes to showWidgets. One transaction removes every child fragment and
 * adds a new one per widget through createWidgetFragment, which maps the widget type string to its
 * fragment.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.DashboardWidgetViewModel;

import java.util.List;

/**
 * A dashboard: its widgets (DashboardWidgetViewModel) one under the other, each shown by its
 * widget fragment. Widget types with no fragment are left out.
 */
public class DashboardFragment extends BaseFragment {

    private DashboardWidgetViewModel mDashboardWidgetViewModel;

    /**
     * The item is stored under the key BaseFragment.onCreate reads back into mNavigationItemAsset.
     */
    public static DashboardFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET, navigationItemAsset);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fragment that shows a widget of the dashboard, or null for a type with none.
     */
    @Nullable
    static Fragment createWidgetFragment(@NonNull NavigationItemAsset navigationItemAsset, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        // A widget without a type gets no fragment.
        String widgetType = dashboardWidgetAsset.getWidgetType();
        if (widgetType == null) {
            return null;
        }
        // Types must match these strings exactly; any other value falls to default and gets null.
        switch (widgetType) {
            case "start":
                return WidgetStartFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            case "activity_tracker":
                return WidgetActivityTrackerFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            case "social_proof":
                return WidgetSocialProofFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            case "countdown":
                return WidgetCountdownFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            case "upgrade":
                return WidgetUpgradeFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            case "checklist":
                return WidgetChecklistFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            case "todo_list":
                return WidgetTodoListFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            case "possibility_of_passing":
                return WidgetPossibilityOfPassingFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            case "catalog":
                return WidgetCatalogFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            case "decks_and_cards":
                return WidgetDecksAndCardsFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            case "questions_answered":
                return WidgetQuestionsAnsweredFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            case "navigation_items":
                return WidgetNavigationItemsFragment.newInstance(navigationItemAsset, dashboardWidgetAsset);
            default:
                return null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the view model and its data outlive a recreated view.
        mDashboardWidgetViewModel = new ViewModelProvider(this).get(DashboardWidgetViewModel.class);
        // The whole arguments bundle is passed, not just the navigation item.
        mDashboardWidgetViewModel.setArguments(getArguments());
        // The view model posts only a list that differs from the one shown, so each emission
        // rebuilds the widgets.
        mDashboardWidgetViewModel.getData().observe(this, this::showWidgets);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Widgets are added into R.id.widgets, a view inside this layout.
        mView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Widgets synced since the dashboard was last shown appear on return.
        mDashboardWidgetViewModel.loadData(mContext);
    }

    private void showWidgets(@Nullable List<DashboardWidgetAsset> dashboardWidgetAssets) {
        // Widgets are child fragments, so they live and are saved with the dashboard.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Every current child is removed in the same transaction that adds the new ones, so
        // widgets never appear twice and the switch happens at once.
        for (Fragment fragment : fragmentManager.getFragments()) {
            transaction.remove(fragment);
        }
        // A null list leaves the dashboard with no widgets.
        if (dashboardWidgetAssets != null) {
            for (DashboardWidgetAsset dashboardWidgetAsset : dashboardWidgetAssets) {
                // For example, a widget of type "countdown" gets a WidgetCountdownFragment, and
                // one with an unknown type gets null and is skipped.
                Fragment fragment = createWidgetFragment(mNavigationItemAsset, dashboardWidgetAsset);
                Debug.v("widget: %d %s -> %s", dashboardWidgetAsset.getId(), dashboardWidgetAsset.getWidgetType(), fragment);
                if (fragment != null) {
                    // The container is a vertical LinearLayout, so the widgets stack in order.
                    transaction.add(R.id.widgets, fragment);
                }
            }
        }
        // Unlike commit, this does not throw when the fragment's state is already saved, but such
        // a change is left out of that saved state. The transaction runs later on the main thread,
        // not right away.
        transaction.commitAllowingStateLoss();
    }
}
