package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.TodoListItemAsset;

import java.util.ArrayList;

/**
 * WidgetTodoListFragment() - Displays the widget's to-do list items, each checked once done (the
 * states TodoListHelper writes when the user does them). Hidden when the list has no items.
 */
public class WidgetTodoListFragment extends WidgetBaseFragment {

    // UI
    private LinearLayout mItemsLayout;

    public static WidgetTodoListFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                     @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetTodoListFragment fragment = new WidgetTodoListFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_check_items, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mItemsLayout = view.findViewById(R.id.check_items);

        setupView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume, so an item done in a card set shows checked on return.
        ArrayList<TodoListItemAsset> todoListItemAssets = AssetHelper.loadTodoListItems(mContext, mDashboardWidgetAsset.getId());
        Debug.v("todoListItemAssets: %d", todoListItemAssets.size());

        mItemsLayout.removeAllViews();
        for (TodoListItemAsset todoListItemAsset : todoListItemAssets) {
            CheckedTextView itemView = (CheckedTextView) LayoutInflater.from(mContext).inflate(R.layout.item_widget_check, mItemsLayout, false);
            itemView.setText(todoListItemAsset.getDisplayName());
            itemView.setChecked(todoListItemAsset.isCompleted());
            mItemsLayout.addView(itemView);
        }
        mView.setVisibility(todoListItemAssets.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
