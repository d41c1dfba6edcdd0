/*
 * Dashboard widget that shows a horizontal calendar of days, a daily streak label and, for the
 * selected day, either a questions-answered progress card or a rate-limit credits card. onCreate
 * reads the widget asset from the arguments, builds the calendar adapter and subscribes to the
 * view model, whose every delivery refreshes the calendar, the card and the streak. onResume asks
 * the view model to reload, and results come back only through that observer. The adapter's
 * selection callback stores the chosen day in mCurrentSelectionTimestamp, which both card
 * renderers read to decide what to show for that day.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.qualadex.android.DailyStreakHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.ActivityTrackerCalendarAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.StudyGoalDialogFragment;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.ui.GroupPagerSnapHelper;
import com.qualadex.android.ui.ProgressRing;
import com.qualadex.android.viewmodel.ActivityTrackerViewModel;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.apache.commons.lang3.time.DateFormatUtils;

public class WidgetActivityTrackerFragment extends BaseFragment {

    /**
     * Key that newInstance writes the widget asset under and onCreate reads it back from, so the
     * two must stay equal.
     */
    private static final String ARGS_DASHBOARD_WIDGET = "args_dashboard_widget";

    /**
     * Number of day cells per snap group; the same value goes to the adapter and to
     * GroupPagerSnapHelper so a fling moves by whole groups of seven.
     */
    private static final int CALENDAR_DATE_GROUP_SIZE = 7;

    private DashboardWidgetAsset mDashboardWidgetAsset;

    private ActivityTrackerCalendarAdapter mActivityTrackerCalendarAdapter;

    private ActivityTrackerViewModel mActivityTrackerViewModel;
    /**
     * Latest view model result, null until the first delivery; the edit-goal click checks for null
     * before using it.
     */
    private ActivityTrackerViewModel.Data mLoaderData;

    private TextView mDateTitle;
    private TextView mStreak;

    private CardView mRateLimitCard;
    private CardView mProgressCard;

    /**
     * Millis of the selected day, starting at now so the first render shows today; the count
     * lookup and both card renderers read it.
     */
    private long mCurrentSelectionTimestamp = System.currentTimeMillis();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mDashboardWidgetAsset = args.getParcelable(ARGS_DASHBOARD_WIDGET);
        }

        // Created once per fragment instance and attached to the RecyclerView later in
        // onViewCreated.
        mActivityTrackerCalendarAdapter = new ActivityTrackerCalendarAdapter(mContext, CALENDAR_DATE_GROUP_SIZE);

        // Scoping the provider to this fragment keeps the same view model across configuration
        // changes.
        mActivityTrackerViewModel = new ViewModelProvider(this).get(ActivityTrackerViewModel.class);
        mActivityTrackerViewModel.setDashboardWidgetAsset(mDashboardWidgetAsset);
        // With the fragment as lifecycle owner, LiveData delivers only while started, which is
        // after onViewCreated has assigned the views that setupCardView and setupDailyStreak use.
        mActivityTrackerViewModel.getData().observe(this, data -> {
            mLoaderData = data;
            mActivityTrackerCalendarAdapter.updateCalendar(data.questionsAnsweredCounts);
            setupCardView();
            setupDailyStreak();
        });
    }

    /**
     * This method returns the fragment's root View.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_activity_tracker, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so counts and credits changed elsewhere show up; the new data
        // reaches the screen through the observer set in onCreate.
        refreshViews();
    }

    /**
     * This method is called immediately after onCreateView has returned, but before any saved state
     * has been restored in to the view.
     *
     * @param view               The View returned by onCreateView
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Content description is the widget id plus the name in parentheses, for example id 42
        // with an empty name gives "42()".
        view.setContentDescription(mDashboardWidgetAsset.getId() + "(" + (TextUtils.isEmpty(mDashboardWidgetAsset.getName()) ? "" : mDashboardWidgetAsset.getName()) + ")");

        mDateTitle = view.findViewById(R.id.title);
        mStreak = view.findViewById(R.id.streak);
        mRateLimitCard = view.findViewById(R.id.rate_limit_card);
        mProgressCard = view.findViewById(R.id.progress_card);

        // For today the title is the widget name; for any other day it is the date as "MMMM d",
        // such as "March 5", and the reset icon appears so the title can jump back to today.
        mActivityTrackerCalendarAdapter.setSelectionUpdatedCallback(timestamp -> {
            boolean isToday = DateUtils.isToday(timestamp);
            mCurrentSelectionTimestamp = timestamp;
            if (isToday) {
                mDateTitle.setText(mDashboardWidgetAsset.getName());
            } else {
                mDateTitle.setText(DateFormatUtils.format(timestamp, "MMMM d"));
            }
            showResetDateIcon(!isToday);
            setupCardView();
        });

        // reverseLayout puts position 0 at the right edge and lays higher positions out toward the
        // left.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, true);

        GroupPagerSnapHelper groupPagerSnapHelper = new GroupPagerSnapHelper(CALENDAR_DATE_GROUP_SIZE);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mActivityTrackerCalendarAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private int currentSnapPosition = RecyclerView.NO_POSITION;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reaching the last adapter position, at the far left, asks the adapter to prepend
                // an earlier week, so scrolling back keeps extending the calendar.
                if (linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.getItemCount() - 1) {
                    mActivityTrackerCalendarAdapter.loadPreviousWeek();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The event fires only when the settled snap position differs from the last one,
                // so a scroll that lands on the same group is not tracked; starting at NO_POSITION
                // means the first settle counts.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int nextSnapPosition = groupPagerSnapHelper.getNextSnapPosition();
                    if (this.currentSnapPosition != nextSnapPosition) {
                        this.currentSnapPosition = nextSnapPosition;
                        Analytics.getInstance().trackEvent(R.string.event_adjusted_date_picker_in_today_widget);
                    }
                }
            }
        });
        groupPagerSnapHelper.attachToRecyclerView(recyclerView);

        mDateTitle.setText(mDashboardWidgetAsset.getName());
        // Jumps to position 0, restores the widget name, hides the reset icon and resets the
        // adapter's state.
        mDateTitle.setOnClickListener(v -> {
            recyclerView.scrollToPosition(0);
            mDateTitle.setText(mDashboardWidgetAsset.getName());
            showResetDateIcon(false);
            mActivityTrackerCalendarAdapter.resetCalendar();
        });
        // Must follow setOnClickListener, which makes the view clickable; this turns clicks off
        // again until a past day is selected.
        showResetDateIcon(false);

        // Show the edit study goal button if study goals are enabled.
        if (StudyGoalHelper.getStudyGoalConfig(mContext) != null) {
            TextView editTextView = view.findViewById(R.id.view_all);
            editTextView.setText(R.string.edit);
            editTextView.setVisibility(View.VISIBLE);
            editTextView.setOnClickListener(v -> {
                // The dialog needs today's suggested goals from the loaded config, so nothing
                // opens before the first data delivery.
                if (mLoaderData != null) {
                    BaseDialogFragment dialogFragment = StudyGoalDialogFragment.newInstance(mLoaderData.activityTrackerConfig.today_suggested_goals);
                    // "success" reloads data so the new goal shows, "profile" opens the study goal
                    // destination, "upgrade" opens the upgrade screen, and any other result, or a
                    // non-string one, is ignored.
                    dialogFragment.setOnDismissListener(result -> {
                        Debug.v("Result: %s", result);
                        if (result instanceof String) {
                            String resultString = (String) result;
                            switch (resultString) {
                                case "success": {
                                    refreshViews();
                                    break;
                                }
                                case "profile": {
                                    NavigationItemAsset profileNavItem = new NavigationItemAsset();
                                    profileNavItem.setNavigationDestination("internal_study_goal");
                                    FragmentFactory.setFragment((Activity) mContext, profileNavItem);
                                    break;
                                }
                                case "upgrade": {
                                    FragmentFactory.showUpgradeScreen(mContext, mContext.getString(R.string.property_upgrade_screen_source_choose_goal_modal), null);
                                    break;
                                }
                            }
                        }
                    });
                    dialogFragment.show((FragmentActivity) mContext);
                    Analytics.getInstance().trackEvent(R.string.event_viewed_edit_study_goal_from_widget);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void updateView(int updateFlags) {

    }

    /**
     * Only triggers a load; views are updated when the observer receives the result.
     */
    private void refreshViews() {
        mActivityTrackerViewModel.loadData(mContext);
    }

    /**
     * Builds the map key from the selected timestamp with
     * QuestionsAnsweredCountState.getFormattedDate; a day with no entry counts as 0.
     */
    private int getCurrentSelectionQuestionCount() {
        int count = 0;
        String date = QuestionsAnsweredCountState.getFormattedDate(mCurrentSelectionTimestamp);
        Integer dateCount = mLoaderData.questionsAnsweredCounts.get(date);
        if (dateCount != null) {
            count = dateCount;
        }
        return count;
    }

    private void renderQuestionsAnsweredCard() {
        mRateLimitCard.setVisibility(View.GONE);
        mProgressCard.setVisibility(View.VISIBLE);

        final int questionCount = getCurrentSelectionQuestionCount();

        // Ring, goal title and status icon are updated only when a goal is set, which also avoids
        // dividing by zero; for example 15 answered with a goal of 20 gives progress 75, and 25
        // answered gives 125 with the correct icon.
        if (mLoaderData.dailyStudyGoal > 0) {
            ProgressRing progressRing = mView.findViewById(R.id.progress_ring);
            progressRing.setProgress(questionCount * 100f / mLoaderData.dailyStudyGoal, false);

            TextView detailTitle = mView.findViewById(R.id.detail_title);
            detailTitle.setVisibility(View.VISIBLE);
            detailTitle.setText(getString(R.string.goal_x_questions, mLoaderData.dailyStudyGoal));

            ImageView statusIcon = mView.findViewById(R.id.status_icon);
            if (questionCount >= mLoaderData.dailyStudyGoal) {
                statusIcon.setImageResource(R.drawable.ic_radio_correct);
                statusIcon.clearColorFilter();
            } else {
                statusIcon.setImageResource(R.drawable.ic_radio_unselected);
                statusIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.black));
            }
        }

        TextView progressNumber = mView.findViewById(R.id.progress_number);
        // Pads to two digits, so 7 shows as "07" and 123 as "123"; Locale.US keeps the digits
        // ASCII.
        progressNumber.setText(String.format(Locale.US, "%02d", questionCount));

        // Replaced on each render; opens the quick-start item with the dashboard name extra copied
        // from this fragment's navigation item, and does nothing when the config has none.
        mProgressCard.setOnClickListener(v -> {
            NavigationItemAsset quickStartNavItem = mLoaderData.activityTrackerConfig.quickStartNavItem;
            if (quickStartNavItem != null) {
                Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, quickStartNavItem);
                FragmentFactory.setFragment((Activity) mContext, mLoaderData.activityTrackerConfig.quickStartNavItem);
                Analytics.getInstance().trackEvent(R.string.event_started_practice_questions_from_today_widget);
            }
        });

        // Only today's card is enabled and raised; a disabled view gets no clicks, so past days
        // cannot start practice.
        if (DateUtils.isToday(mCurrentSelectionTimestamp)) {
            mProgressCard.setEnabled(true);
            mProgressCard.setCardElevation(getResources().getDimensionPixelSize(R.dimen.global_elevation));
        } else {
            mProgressCard.setEnabled(false);
            mProgressCard.setCardElevation(0f);
        }
    }

    private void renderRateLimitCard() {
        mRateLimitCard.setVisibility(View.VISIBLE);
        mProgressCard.setVisibility(View.GONE);

        // Today shows remaining credits from RateLimitHelper; any other day shows that day's
        // answered count, and the label below switches to match.
        int currentCredits = DateUtils.isToday(mCurrentSelectionTimestamp) ? RateLimitHelper.getInstance(mContext).getCurrentCredits() : getCurrentSelectionQuestionCount();

        TextView countTextView = mView.findViewById(R.id.count);
        countTextView.setText(String.valueOf(currentCredits));

        TextView textTextView = mView.findViewById(R.id.text);
        textTextView.setText(DateUtils.isToday(mCurrentSelectionTimestamp) ? mLoaderData.activityTrackerConfig.rate_limit_questions_remaining_text : getString(R.string.questions_answered));

        ImageView backgroundImageView = mView.findViewById(R.id.background);
        AttachmentAsset rateLimitBackgroundAttachmentAsset = mLoaderData.activityTrackerConfig.rateLimitBackgroundAttachmentAsset;
        if (rateLimitBackgroundAttachmentAsset != null) {
            String imageUrl = Utils.getImagePreviewUrl(mContext, rateLimitBackgroundAttachmentAsset, 1);
            // The view's tag holds the last loaded URL, so re-renders with the same URL skip
            // Picasso, and an empty URL is never loaded.
            if (!Objects.equals(backgroundImageView.getTag(), imageUrl) && !TextUtils.isEmpty(imageUrl)) {
                backgroundImageView.setTag(imageUrl);
                Picasso.get().load(imageUrl).into(backgroundImageView);
            }
        } else {
            backgroundImageView.setImageResource(0);
        }

        // Credits count only for today; the value is captured at render time, so a click acts on
        // the state from the last render.
        final boolean creditsAvailable = DateUtils.isToday(mCurrentSelectionTimestamp) && RateLimitHelper.getInstance(mContext).hasRemainingCredits();

        MaterialButton materialButton = mView.findViewById(R.id.button);
        materialButton.setBackgroundResource(creditsAvailable ? R.drawable.btn_mastery_green : R.drawable.btn_mastery_orange);
        materialButton.setIconResource(creditsAvailable ? R.drawable.ic_rate_limit_question : R.drawable.ic_rate_limit_lock);
        materialButton.setText(creditsAvailable ? mLoaderData.activityTrackerConfig.rate_limit_resume_button_text : mLoaderData.activityTrackerConfig.rate_limit_unlock_button_text);

        // Builds analytics properties for the dashboard and widget, then either opens rate-limited
        // questions or the upgrade screen, and records the destination before sending the event.
        materialButton.setOnClickListener(v -> {
            Debug.v();

            HashMap<String, String> properties = new HashMap<>();
            properties.put(mContext.getString(R.string.property_dashboard_id), String.valueOf(mNavigationItemAsset.getResourceId()));
            properties.put(mContext.getString(R.string.property_dashboard_title), mNavigationItemAsset.getName());
            properties.put(mContext.getString(R.string.property_widget_id), String.valueOf(mDashboardWidgetAsset.getId()));
            properties.put(mContext.getString(R.string.property_widget_type), mDashboardWidgetAsset.getWidgetType());
            properties.put(mContext.getString(R.string.property_widget_title), mDashboardWidgetAsset.getName());

            if (creditsAvailable) {
                int rateLimitResourceId = 0;
                int[] rateLimitCategoryTypeIds = mLoaderData.activityTrackerConfig.rate_limit_category_type_ids;
                if (rateLimitCategoryTypeIds != null && rateLimitCategoryTypeIds.length > 0) {
                    // Picks one category type id uniformly at random, for example 4 or 9 from {4,
                    // 9}; with no ids it stays 0 and no screen opens, though the event still
                    // records destination id "0".
                    rateLimitResourceId = rateLimitCategoryTypeIds[new Random().nextInt(mLoaderData.activityTrackerConfig.rate_limit_category_type_ids.length)];
                }

                if (rateLimitResourceId != 0) {
                    NavigationItemAsset navigationItem = new NavigationItemAsset();
                    navigationItem.setNavigationDestination("internal_rete_limit_questions");
                    navigationItem.setResourceId(rateLimitResourceId);
                    Utils.copyDashboardNameBundleExtra(mNavigationItemAsset, navigationItem);
                    FragmentFactory.setFragment((Activity) mContext, navigationItem);
                }

                properties.put(mContext.getString(R.string.property_destination), "internal_rete_limit_questions");
                properties.put(mContext.getString(R.string.property_destination_id), String.valueOf(rateLimitResourceId));
            } else {
                // Without credits, or for a past day, the upgrade screen opens with the config's
                // purchase order asset, which may be null, and the widget id as source.
                FragmentFactory.showUpgradeScreen(mContext,
                        mLoaderData.activityTrackerConfig.rateLimitPurchaseOrderAsset,
                        mContext.getString(R.string.property_upgrade_screen_source_rate_limit_widget),
                        String.valueOf(mDashboardWidgetAsset.getId()),
                        null);

                properties.put(mContext.getString(R.string.property_destination), "purchase_order");
                // Destination id is added only when a purchase order asset exists.
                if (mLoaderData.activityTrackerConfig.rateLimitPurchaseOrderAsset != null) {
                    properties.put(mContext.getString(R.string.property_destination_id), String.valueOf(mLoaderData.activityTrackerConfig.rateLimitPurchaseOrderAsset.getId()));
                }
            }

            Analytics.getInstance().trackEvent(R.string.event_selected_rate_limit_widget, properties);
        });
    }

    /**
     * The rate-limit card needs both the helper's global switch and the config's visibility flag;
     * otherwise the progress card is shown.
     */
    private void setupCardView() {
        if (RateLimitHelper.getInstance(mContext).isRateLimitEnabled() && mLoaderData.activityTrackerConfig.rateLimitVisible) {
            renderRateLimitCard();
        } else {
            renderQuestionsAnsweredCard();
        }
    }

    private void setupDailyStreak() {
        // Streak is computed from the same per-day counts map that feeds the calendar.
        int dailyStreak = DailyStreakHelper.getDailyStreak(mContext, mLoaderData.questionsAnsweredCounts);
        mStreak.setText(DailyStreakHelper.getDailyStreakText(mContext, dailyStreak));
    }

    private void showResetDateIcon(boolean show) {
        // Sets or clears the end-side refresh icon and keeps the title's clickability in step, so
        // the reset click works only while the icon shows.
        mDateTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, show ? R.drawable.ic_refresh : 0, 0);
        mDateTitle.setClickable(show);
    }

    /**
     * Packs the navigation item and the widget asset into the arguments; onCreate reads the widget
     * asset back by ARGS_DASHBOARD_WIDGET.
     */
    public static WidgetActivityTrackerFragment newInstance(@NonNull NavigationItemAsset navigationItem, @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        WidgetActivityTrackerFragment fragment = new WidgetActivityTrackerFragment();

        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItem);
        args.putParcelable(ARGS_DASHBOARD_WIDGET, dashboardWidgetAsset);
        fragment.setArguments(args);

        return fragment;
    }
}
