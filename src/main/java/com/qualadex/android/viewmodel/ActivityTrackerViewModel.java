/*
 * Builds the data behind the activity tracker widget on a worker thread. doWork parses the
 * widget's config, fills in defaults and linked assets, decides whether the rate-limit state is
 * shown, and reads the user's daily goal and answer counts into a new Data snapshot.
 * setDashboardWidgetAsset supplies the config source and should come before loadData; without it,
 * parsing fails and the default config is used. BaseViewModel posts the snapshot only when it
 * differs from the current value under Data.equals.
 */
package com.qualadex.android.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.model.ActivityTrackerConfig;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.StudyGoalOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;

public class ActivityTrackerViewModel extends BaseViewModel<ActivityTrackerViewModel.Data> {

    // ------------------------------------------------------------------------------------------------------
    // Data
    // ------------------------------------------------------------------------------------------------------

    public static class Data {

        public int dailyStudyGoal;
        /**
         * Number of questions answered today; it stays 0 when no count state exists for the
         * current date.
         */
        public int studyGoalCompletedToday;
        public HashMap<String, Integer> questionsAnsweredCounts;
        public ActivityTrackerConfig activityTrackerConfig;

        /**
         * Equality covers dailyStudyGoal, studyGoalCompletedToday, the config and the counts map.
         * BaseViewModel.loadData uses this equality to decide whether to post a new value.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            Data data = (Data) other;
            return dailyStudyGoal == data.dailyStudyGoal &&
                    studyGoalCompletedToday == data.studyGoalCompletedToday &&
                    Objects.equals(activityTrackerConfig, data.activityTrackerConfig) &&
                    Utils.hashMapEquals(questionsAnsweredCounts, data.questionsAnsweredCounts);
        }

        /**
         * Hashes the same four fields that equals compares.
         */
        @Override
        public int hashCode() {
            return Objects.hash(dailyStudyGoal, studyGoalCompletedToday, activityTrackerConfig, questionsAnsweredCounts);
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------------

    private DashboardWidgetAsset mDashboardWidgetAsset;

    // ------------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------------

    public void setDashboardWidgetAsset(@NonNull DashboardWidgetAsset asset) {

        // Store parameters.
        mDashboardWidgetAsset = asset;
    }

    // ------------------------------------------------------------------------------------------------------
    // Internal Methods
    // ------------------------------------------------------------------------------------------------------

    /**
     * Returns true for users who have an upgrade available, else false.
     */
    private boolean displayWidgetForSubscriptionUser(@NonNull Context context) {
        // Any status other than NO_UPGRADE_AVAILABLE counts as available, so every other status
        // value shows the widget.
        UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(context);
        boolean upgradeStatusAvailable = UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE != upgradeStatus.status;

        Debug.v("displayWidgetForSubscriptionUser: %b", upgradeStatusAvailable);
        return upgradeStatusAvailable;
    }

    // ------------------------------------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------------------------------------

    @WorkerThread
    @Override
    Data doWork(@NonNull Context context) {

        // Create.
        Data data = new Data();

        // Try to parse config.
        try {
            // A missing widget asset, a malformed config or any other failure here is only logged,
            // which leaves the config null so the default below applies.
            data.activityTrackerConfig = AssetFactory.createAssetFromResponse(ActivityTrackerConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception ex) {
            Debug.w(ex);
        }

        // Fall back to a default config.
        if (data.activityTrackerConfig == null) {
            // Every later step reads or writes fields of this config, so it must be non-null from
            // here on.
            data.activityTrackerConfig = new ActivityTrackerConfig();
        }

        // Ids of 0 or less mean nothing is configured; the linked attachment and purchase order
        // are loaded only for positive ids.
        if (data.activityTrackerConfig.rate_limit_background_attachment_id > 0) {

            data.activityTrackerConfig.rateLimitBackgroundAttachmentAsset =
                    AssetHelper.loadAttachment(context, data.activityTrackerConfig.rate_limit_background_attachment_id);
        }

        if (data.activityTrackerConfig.rate_limit_purchase_order_id > 0) {

            data.activityTrackerConfig.rateLimitPurchaseOrderAsset =
                    AssetHelper.loadPurchaseOrder(context.getContentResolver(), data.activityTrackerConfig.rate_limit_purchase_order_id);
        }

        // Determine if rate limit is visible.
        PurchaseOrderAsset purchaseOrderAsset = data.activityTrackerConfig.rateLimitPurchaseOrderAsset;
        // Visibility depends on the purchase order loaded just above, so this block must follow
        // that load. With a catalog page, the rate limit shows only when that catalog is not
        // purchased as of now. Without a purchase order or its catalog page, visibility falls back
        // to whether an upgrade is available.
        if (purchaseOrderAsset != null) {
            CatalogPageAsset catalogPageAsset = CatalogHelper.getCatalogPageForAssetTypePurchaseOrder(context, purchaseOrderAsset, UserHelper.getActiveUser(context));
            Debug.v("catalogPageAsset: %s", catalogPageAsset);

            if (catalogPageAsset != null) {
                // VISIBLE if we don't own the product associated with the rate limit state.
                data.activityTrackerConfig.rateLimitVisible = !CatalogHelper.isCatalogPurchased(catalogPageAsset, System.currentTimeMillis());

            } else {
                // No Catalog associated with the Purchase Order AssetType provided.
                data.activityTrackerConfig.rateLimitVisible = displayWidgetForSubscriptionUser(context);
            }

        } else {
            // No Purchase Order AssetType provided.
            data.activityTrackerConfig.rateLimitVisible = displayWidgetForSubscriptionUser(context);
        }

        // Load the quick start nav item.
        if (data.activityTrackerConfig.today_quick_start_nav_item_id > 0) {

            // The id is stored as an int but looked up as a string; for non-positive ids
            // quickStartNavItem is left untouched.
            data.activityTrackerConfig.quickStartNavItem =
                    AssetHelper.loadNavigationItem(context, String.valueOf(data.activityTrackerConfig.today_quick_start_nav_item_id));
        }

        // Create default StudyGoalOptions if no configured StudyGoals
        if (data.activityTrackerConfig.today_suggested_goals == null) {
            // Defaults apply only when the list is null, so an empty configured list stays empty.
            // The three defaults are goals of 10, 20 and 30 with localized time estimates, added
            // in ascending order.
            data.activityTrackerConfig.today_suggested_goals = new ArrayList<>();

            StudyGoalOption studyGoalOption10 = new StudyGoalOption();
            studyGoalOption10.goal = 10;
            studyGoalOption10.time_estimate = context.getString(R.string.study_goal_default_option_10);
            data.activityTrackerConfig.today_suggested_goals.add(studyGoalOption10);

            StudyGoalOption studyGoalOption20 = new StudyGoalOption();
            studyGoalOption20.goal = 20;
            studyGoalOption20.time_estimate = context.getString(R.string.study_goal_default_option_20);
            data.activityTrackerConfig.today_suggested_goals.add(studyGoalOption20);

            StudyGoalOption studyGoalOption30 = new StudyGoalOption();
            studyGoalOption30.goal = 30;
            studyGoalOption30.time_estimate = context.getString(R.string.study_goal_default_option_30);
            data.activityTrackerConfig.today_suggested_goals.add(studyGoalOption30);
        }

        // Load current user answered questions counts.
        data.questionsAnsweredCounts =
                AssetHelper.loadQuestionsAnsweredCounts(context.getContentResolver(), null);

        // Load daily study goal.
        data.dailyStudyGoal = StudyGoalHelper.getUserStudyGoal(context);

        // Load daily questions answered count.
        QuestionsAnsweredCountState questionsAnsweredCountState =
                AssetHelper.loadQuestionsAnsweredCountForDate(context.getContentResolver(), Calendar.getInstance(), null);

        // The date comes from Calendar.getInstance(), which uses the device's default time zone.
        // With no stored state for that date, studyGoalCompletedToday keeps its initial 0.
        if (questionsAnsweredCountState != null) {
            data.studyGoalCompletedToday = questionsAnsweredCountState.getCount();
        }

        Debug.v("widgetActivityTrackerConfig: %s", data.activityTrackerConfig);
        Debug.v("questionsAnsweredCounts: %s", data.questionsAnsweredCounts);
        Debug.v("dailyStudyGoal: %s", data.dailyStudyGoal);
        Debug.v("studyGoalCompletedToday: %s", data.studyGoalCompletedToday);

        // A new Data object is returned on each call, so BaseViewModel compares it to the posted
        // value with equals rather than by identity.
        return data;
    }
}
