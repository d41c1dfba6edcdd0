/*
 * Shows an upgrade banner whose texts, optional icon, visibility and purchase order all come from
 * WidgetUpgradeViewModel. onCreate binds the view model to this widget's asset and observes it,
 * onViewCreated finds the views and wires the button, and onResume triggers loadData. Each
 * delivery copies the data into the views, then shows or hides the whole widget by its
 * displayBanner flag. The latest delivery is kept in mBuyWidgetData because the button reads its
 * purchase order only when tapped.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.viewmodel.WidgetUpgradeViewModel;
import com.squareup.picasso.Picasso;

/**
 * WidgetUpgradeFragment() - Displays the upgrade banner (WidgetUpgradeViewModel): its icon, texts
 * and a button that opens the upgrade screen for its purchase order; hidden when the view model
 * says so.
 */
public class WidgetUpgradeFragment extends WidgetBaseFragment {

    private WidgetUpgradeViewModel mWidgetUpgradeViewModel;
    /**
     * Most recent data from the view model; it is null until the first delivery.
     */
    private WidgetUpgradeViewModel.BuyWidgetData mBuyWidgetData;

    // UI
    private ImageView mIconImageView;
    private TextView mBannerTitleTextView;
    private TextView mDescriptionTextView;
    private Button mButton;

    public static WidgetUpgradeFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                    @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetUpgradeFragment fragment = new WidgetUpgradeFragment();
        setArguments(fragment, navigationItemAsset, dashboardWidgetAsset);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWidgetUpgradeViewModel = new ViewModelProvider(this).get(WidgetUpgradeViewModel.class);
        // The asset is set here, ahead of the first loadData call in onResume.
        mWidgetUpgradeViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // LiveData delivers only while the fragment is at least started, which comes after
        // onViewCreated, so the view fields are already set when this runs.
        mWidgetUpgradeViewModel.getData().observe(this, buyWidgetData -> {
            mBuyWidgetData = buyWidgetData;

            mBannerTitleTextView.setText(buyWidgetData.title);
            mDescriptionTextView.setText(buyWidgetData.description);
            mButton.setText(buyWidgetData.buttonText);
            // A null or empty icon URL hides the image instead of handing Picasso an empty path.
            if (TextUtils.isEmpty(buyWidgetData.iconUrl)) {
                mIconImageView.setVisibility(View.GONE);
            } else {
                mIconImageView.setVisibility(View.VISIBLE);
                Picasso.get().load(buyWidgetData.iconUrl).into(mIconImageView);
            }

            // Visibility is decided last, after every view holds the new data.
            mView.setVisibility(buyWidgetData.displayBanner ? View.VISIBLE : View.GONE);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_upgrade, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The banner title is shown in the layout's subtitle view.
        mIconImageView       = view.findViewById(R.id.icon);
        mBannerTitleTextView = view.findViewById(R.id.subtitle);
        mDescriptionTextView = view.findViewById(R.id.description);
        mButton              = view.findViewById(R.id.button);

        setupView();

        // The button shows only with the banner, that is after the data arrived.
        mButton.setOnClickListener(v -> FragmentFactory.showUpgradeScreen(mContext, mBuyWidgetData.purchaseOrderAsset,
                mContext.getString(R.string.property_upgrade_screen_source_upgrade_widget), String.valueOf(mDashboardWidgetAsset.getId()), null));

        // Hidden until the view model decides.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A purchase made meanwhile hides the banner on return.
        mWidgetUpgradeViewModel.loadData(mContext);
    }
}
