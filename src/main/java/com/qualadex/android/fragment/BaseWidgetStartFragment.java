/*
 * Base for start-widget screens: it opens the flashcard destination with a list of flashcard
 * assets and records an analytics event for that launch. mDashboardWidgetAsset and
 * mWidgetStartConfig are not set here and must be filled before startQuestions runs. The widget
 * config is read only when extras are kept.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetStartConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseWidgetStartFragment extends BaseFragment {

    /**
     * Arguments and Extras.
     */
    static final String ARGS_WIDGET_START_CONFIG = "args_widget_start_config";
    static final String ARGS_DASHBOARD_WIDGET = "args_dashboard_widget";
    static final String ARGS_FLASHCARD_ASSETS = "args_flashcard_assets";
    public static final String EXTRA_START_WIDGET_DASHBOARD_ID = "extra_start_widget_dashboard_id";
    public static final String EXTRA_START_WIDGET_MODAL_CATEGORY_ID = "extra_start_widget_modal_category_id";
    public static final String EXTRA_START_WIDGET_MODAL_GROUPING_ID = "extra_start_widget_modal_grouping_id";

    /**
     * Fields.
     */
    DashboardWidgetAsset mDashboardWidgetAsset;
    /**
     * Supplies the start category and grouping ids that are copied into the navigation extras.
     */
    WidgetStartConfig mWidgetStartConfig;

    @Override
    public void onClick(View view) {
        // No click handling.
    }

    /**
     * Opens the flashcard screen with the given questions and tracks the launch.
     *
     * @param assets      Flashcard assets to start questions with.
     * @param skipExtras  Whether to skip the start widget extras or not.
     */
    protected void startQuestions(@NonNull ArrayList<FlashcardAsset> assets, boolean skipExtras) {
        Debug.v();

        // The list must be non-empty, since get(0) throws on an empty list; only this first asset
        // supplies the tracked asset and category ids.
        FlashcardAsset firstAsset = assets.get(0);

        NavigationItemAsset configActivityArgs = new NavigationItemAsset();
        configActivityArgs.setNavigationDestination("flashcards");

        // When extras are kept, three ints go under the EXTRA_START_WIDGET_ keys: start category,
        // grouping id and this screen's dashboard resource id.
        if (!skipExtras) {
            configActivityArgs.getExtraBundle().putInt(EXTRA_START_WIDGET_MODAL_CATEGORY_ID, mWidgetStartConfig.start_category_id);
            configActivityArgs.getExtraBundle().putInt(EXTRA_START_WIDGET_MODAL_GROUPING_ID, mWidgetStartConfig.grouping_id);

            configActivityArgs.getExtraBundle().putInt(EXTRA_START_WIDGET_DASHBOARD_ID, mNavigationItemAsset.getResourceId());
        }

        // Navigation is requested before tracking, so the event is recorded after the flashcard
        // screen has been asked for.
        FragmentFactory.setFragment((Activity) mContext, configActivityArgs, assets);

        // Track launching Flashcards from a widget.
        HashMap<String, String> properties = new HashMap<>();
        // Keys come from string resources; the dashboard id and widget name are sent even when
        // skipExtras is true, so mDashboardWidgetAsset must be non-null.
        properties.put(getString(R.string.property_asset_id), String.valueOf(firstAsset.getId()));
        properties.put(getString(R.string.property_asset_type), "V3Flashcard");
        properties.put(getString(R.string.property_category_id), String.valueOf(firstAsset.getCategoryId()));
        properties.put(getString(R.string.property_dashboard_id), String.valueOf(mNavigationItemAsset.getResourceId()));
        properties.put(getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());
        Analytics.getInstance().trackEvent(R.string.event_selected_start_widget, properties);
    }
}
