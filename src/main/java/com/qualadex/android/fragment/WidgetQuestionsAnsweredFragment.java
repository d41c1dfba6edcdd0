package com.qualadex.android.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.QuestionAnsweredCountsViewModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dashboard widget with the user's answered-question counts (QuestionAnsweredCountsViewModel),
 * each under its label, the day it counts, the latest day first.
 */
public class WidgetQuestionsAnsweredFragment extends WidgetRowsFragment {

    private QuestionAnsweredCountsViewModel mQuestionAnsweredCountsViewModel;

    public static WidgetQuestionsAnsweredFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                              @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetQuestionsAnsweredFragment fragment = new WidgetQuestionsAnsweredFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mQuestionAnsweredCountsViewModel = new ViewModelProvider(this).get(QuestionAnsweredCountsViewModel.class);
        mQuestionAnsweredCountsViewModel.getData().observe(this, this::showCounts);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so answers given on other screens show on return.
        mQuestionAnsweredCountsViewModel.loadData(mContext);
    }

    private void showCounts(@Nullable HashMap<String, Integer> counts) {
        Debug.v("counts: %s", counts);
        clearRows();
        if (counts == null) {
            return;
        }
        // The labels are days ("yyyy-MM-dd"), so their reverse order is the latest first.
        TreeMap<String, Integer> latestFirst = new TreeMap<>(Collections.reverseOrder());
        latestFirst.putAll(counts);
        for (Map.Entry<String, Integer> count : latestFirst.entrySet()) {
            addRow(count.getKey(), String.valueOf(count.getValue()), null);
        }
    }
}
