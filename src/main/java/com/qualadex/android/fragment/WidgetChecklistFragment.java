package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.annotations.Expose;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.model.ChecklistAsset;
import com.qualadex.android.model.ChecklistItemAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.ChecklistViewModel;

/**
 * WidgetChecklistFragment() - Displays the checklist of the widget's config (ChecklistViewModel):
 * its items, each checked when done, each opening its navigation item. Hidden while the view
 * model yields no checklist (none with state, or it is completed).
 */
public class WidgetChecklistFragment extends WidgetRowsFragment {

    private ChecklistViewModel mChecklistViewModel;

    /**
     * The widget's config: the checklist it shows.
     */
    private static class Config {
        @Expose
        int checklist_id;
    }

    public static WidgetChecklistFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                      @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetChecklistFragment fragment = new WidgetChecklistFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An unreadable config leaves no checklist id, so the widget stays hidden.
        int checklistId = 0;
        try {
            Config config = AssetFactory.createAssetFromResponse(Config.class, mDashboardWidgetAsset.getConfig());
            if (config != null) {
                checklistId = config.checklist_id;
            }
        } catch (Exception ex) {
            Debug.w("Error deserializing Checklist widget config");
        }

        mChecklistViewModel = new ViewModelProvider(this).get(ChecklistViewModel.class);
        mChecklistViewModel.setArguments(mNavigationItemAsset, false, checklistId);
        mChecklistViewModel.getData().observe(this, this::showChecklist);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hidden until a checklist arrives.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Items done meanwhile show checked on return.
        mChecklistViewModel.loadData(mContext);
    }

    private void showChecklist(@Nullable ChecklistAsset checklistAsset) {
        clearRows();
        if (checklistAsset == null) {
            mView.setVisibility(View.GONE);
            return;
        }

        // The view model yields only checklists that have a state.
        for (ChecklistItemAsset checklistItemAsset : checklistAsset.getChecklistItems()) {
            addCheckedRow(checklistItemAsset.getDisplayName(), checklistAsset.getChecklistState().getCompletedChecklistItemIds().contains(checklistItemAsset.getId()),
                    v -> FragmentFactory.setFragment((Activity) mContext, checklistItemAsset.getNavigationItemAsset()));
        }
        mView.setVisibility(View.VISIBLE);
    }
}
