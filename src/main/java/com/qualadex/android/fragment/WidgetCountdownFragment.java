/*
 * Gives CountdownViewModel the widget asset, and shows each text it emits in the countdown
 * TextView. The whole widget is visible only while that text is non-null. The widget starts hidden
 * in onViewCreated and reloads on each resume, so the latest text decides whether it appears.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.CountdownViewModel;

/**
 * WidgetCountdownFragment() - Displays the days left to the test date (CountdownViewModel's text,
 * which names the widget); hidden while there is no upcoming date.
 */
public class WidgetCountdownFragment extends WidgetBaseFragment {

    private CountdownViewModel mCountdownViewModel;

    // UI
    private TextView mCountdownTextView;

    public static WidgetCountdownFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                      @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetCountdownFragment fragment = new WidgetCountdownFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCountdownViewModel = new ViewModelProvider(this).get(CountdownViewModel.class);
        mCountdownViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        mCountdownViewModel.getData().observe(this, text -> {
            // mCountdownTextView and mView are set before this runs, since the observer receives
            // data only once the fragment is started. A null text clears the TextView and hides
            // the widget in the same step.
            mCountdownTextView.setText(text);
            mView.setVisibility(text != null ? View.VISIBLE : View.GONE);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_countdown, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Kept in a field because the observer writes to it on every emission.
        mCountdownTextView = view.findViewById(R.id.countdown);

        setupView();

        // Hidden until a text arrives.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The day count is recomputed on each return to the dashboard.
        mCountdownViewModel.loadData(mContext);
    }
}
