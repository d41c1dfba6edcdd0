/*
 * Base for dashboard widget fragments: setArguments packs a navigation item and a widget asset
 * into a fragment's arguments, onCreate reads the widget asset back, and subclasses call setupView
 * once mView exists to label the root view and fill or hide the title.
 */
package com.qualadex.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;

public abstract class WidgetBaseFragment extends BaseFragment {

    public static final String ARGS_DASHBOARD_WIDGET = "args_dashboard_widget";

    /**
     * Package-private so subclasses can read it; stays null when no arguments were set.
     */
    DashboardWidgetAsset mDashboardWidgetAsset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mDashboardWidgetAsset = args.getParcelable(ARGS_DASHBOARD_WIDGET);
        }
    }

    /**
     * Uses the same key onCreate reads, so factories in subclasses should call this rather than
     * building the bundle themselves.
     */
    static void setArguments(@NonNull WidgetBaseFragment fragment,
                             @NonNull NavigationItemAsset navigationItem,
                             @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItem);
        args.putParcelable(ARGS_DASHBOARD_WIDGET, dashboardWidgetAsset);
        fragment.setArguments(args);
    }

    /**
     * Requires mView and mDashboardWidgetAsset to be set; layouts without a title view are
     * skipped, and an empty name hides the title.
     */
    void setupView() {
        Debug.v("widgetType: %s", mDashboardWidgetAsset.getWidgetType());

        mView.setContentDescription(mDashboardWidgetAsset.getId() + "(" + (TextUtils.isEmpty(mDashboardWidgetAsset.getName()) ? "" : mDashboardWidgetAsset.getName()) + ")");

        TextView titleTextView = mView.findViewById(R.id.title);
        if (titleTextView != null) {
            titleTextView.setText(mDashboardWidgetAsset.getName());
            titleTextView.setVisibility(TextUtils.isEmpty(mDashboardWidgetAsset.getName()) ? View.GONE : View.VISIBLE);
        }
    }
}
