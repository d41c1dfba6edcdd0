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
import com.qualadex.android.viewmodel.PossibilityOfPassingViewModel;

/**
 * WidgetPossibilityOfPassingFragment() - Displays the possibility of passing
 * (PossibilityOfPassingViewModel): the estimate with the description of its segment, or while it
 * is still calculating, the questions still needed. Hidden before there is any state and when the
 * module is locked for the user.
 */
public class WidgetPossibilityOfPassingFragment extends WidgetBaseFragment {

    private PossibilityOfPassingViewModel mPossibilityOfPassingViewModel;

    // UI
    private TextView mPercentageTextView;
    private TextView mDescriptionTextView;
    private TextView mDetailsTextView;

    public static WidgetPossibilityOfPassingFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                                 @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetPossibilityOfPassingFragment fragment = new WidgetPossibilityOfPassingFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPossibilityOfPassingViewModel = new ViewModelProvider(this).get(PossibilityOfPassingViewModel.class);
        // The stored data comes first, then the data after the backend's new estimate.
        mPossibilityOfPassingViewModel.getData().observe(this, data -> {
            if (data == null || data.type == 0 || data.locked) {
                mView.setVisibility(View.GONE);
                return;
            }
            mPercentageTextView.setText(getString(R.string.pop_percentage, data.percentage));
            mDescriptionTextView.setText(data.title);
            mDetailsTextView.setText(data.detailInfo);
            mView.setVisibility(View.VISIBLE);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_possibility_of_passing, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mPercentageTextView  = view.findViewById(R.id.pop_percentage);
        mDescriptionTextView = view.findViewById(R.id.pop_description);
        mDetailsTextView     = view.findViewById(R.id.pop_details);

        setupView();

        // Hidden until the data arrives.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Answers given meanwhile are uploaded and the estimate fetched again.
        mPossibilityOfPassingViewModel.loadData(mContext);
    }
}
