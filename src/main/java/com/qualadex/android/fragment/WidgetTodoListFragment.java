package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TodoListItemAsset;

import java.util.ArrayList;

/**
 * WidgetTodoListFragment() - Displays the widget's to-do list items, each checked once done (the
 * states TodoListHelper writes when the user does them). Hidden when the list has no items.
 */
public class WidgetTodoListFragment extends WidgetRowsFragment {

    public static WidgetTodoListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                     @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetTodoListFragment fragment = new WidgetTodoListFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume, so an item done in a card set shows checked on return.
        ArrayList<TodoListItemAsset> todoListItemAssets = AssetHelper.loadTodoListItems(mContext, mDashboardWidgetAsset.getId());
        Debug.v("todoListItemAssets: %d", todoListItemAssets.size());

        clearRows();
        for (TodoListItemAsset todoListItemAsset : todoListItemAssets) {
            addCheckedRow(todoListItemAsset.getDisplayName(), todoListItemAsset.isCompleted(), null);
        }
        mView.setVisibility(todoListItemAssets.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
