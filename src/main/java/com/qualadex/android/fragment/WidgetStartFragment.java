/*
 * Shows the onboarding start widget on the dashboard: an optional icon, a title, a subtitle, a
 * preview of the first flashcard's question, and a start button. onCreate parses the widget config
 * and subscribes to WidgetStartViewModel; each delivery stores the data and calls updateUI, and
 * onResume triggers a reload. updateUI shows or hides the widget, and may open the expanded start
 * screen through checkForExpandWidgetEligible and showWidgetStartExpanded. That screen opens after
 * a delay through a posted runnable, which onPause cancels. Two per-user SharedPreferences flags
 * drive one-time behavior: one records that the expanded screen was shown, the other makes
 * updateUI press the start button automatically once.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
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
import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SplashResults;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetStartConfig;
import com.qualadex.android.ui.ContentSmartView;
import com.qualadex.android.viewmodel.WidgetStartViewModel;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * WidgetStartFragment() - Displays the onboarding start widget.
 */
public class WidgetStartFragment extends BaseWidgetStartFragment {

    /**
     * Format key with the active user in place of %1$s, e.g. user "42" gives
     * "prefs_answered_qotd_42"; updateUI reads it and removes it after acting on it.
     */
    public final static String SHARED_PREFS_ANSWERED_QOTD  = "prefs_answered_qotd_%1$s";
    /**
     * Set to true per user once the expanded start screen has been opened, so it opens at most
     * once for that user.
     */
    private final static String SHARED_PREFS_VIEWED_EXPANDED_START_USER_X = "prefs_viewed_expanded_start_%1$s";

    // Member variables.
    private WidgetStartViewModel mWidgetStartViewModel;
    /**
     * Latest view model delivery; null until the first one arrives, which is why onResume checks
     * it before using it.
     */
    private WidgetStartViewModel.Data mData;
    /**
     * The pending delayed expand task, or null when none is posted; onPause and
     * showWidgetStartExpanded use it to cancel the task.
     */
    private Runnable mExpandWidgetRunnable;
    private SharedPreferences mSharedPreferences;

    // UI
    private ImageView mIconImageView;
    private TextView mTitleTextView;
    private TextView mSubtitleTextView;
    private ContentSmartView mQuestionView;
    private Button mButton;

    /**
     * Checks to see if the widget is eligible to expand.
     */
    private void checkForExpandWidgetEligible() {
        Debug.v();

        // Only newly created user accounts are eligible.
        Bundle intentBundleExtra = ((Activity)mContext).getIntent().getBundleExtra("key_intent_extra");
        // With no intent extra bundle the method does nothing, so only launches that carry splash
        // results can expand the widget.
        if (intentBundleExtra != null) {
            SplashResults splashResults = intentBundleExtra.getParcelable("args_splash_results");
            int userAccountResultCode = splashResults.userAccountResultCode;
            // The account-created constant and the codes 205 and 207 are the only results that
            // qualify; any other code never expands.
            if (userAccountResultCode == UserAccountActivity.USER_ACCOUNT_RESULT_ACCOUNT_CREATED ||
                    userAccountResultCode == 205 ||
                    userAccountResultCode == 207) {
                // Only expand 1x for a specific user, if they have not yet viewed it yet
                String key = String.format(SHARED_PREFS_VIEWED_EXPANDED_START_USER_X, UserHelper.getActiveUser(mContext));
                // The flag is written only when the expanded screen actually opens, so a run that
                // found no window focus leaves this check passing next time.
                if (!mSharedPreferences.getBoolean(key, false)) {
                    showWidgetStartExpanded();
                }
            }
        }
    }

    /**
     * Static method to instantiate the fragment.
     */
    public static WidgetStartFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                  @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetStartFragment fragment = new WidgetStartFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable("args_dashboard_widget", dashboardWidgetAsset);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Displays the widget in expanded state.
     */
    private void showWidgetStartExpanded() {
        Debug.v();

        // Display expanded version of widget.
        long delay = getResources().getInteger(R.integer.start_widget_transition_delay);
        // One expand at a time: a task still pending from an earlier check is replaced.
        if (mExpandWidgetRunnable != null) {
            mView.removeCallbacks(mExpandWidgetRunnable);
        }
        mExpandWidgetRunnable = () -> {
            // Without window focus, e.g. while a dialog or another activity is in front, the task
            // does nothing and the per-user flag stays unset.
            boolean hasWindowFocus = ((Activity)mContext).hasWindowFocus();
            Debug.v("hasWindowFocus: %b", hasWindowFocus);
            if (hasWindowFocus) {
                // Open navigation item fragment.
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("internal_start_widget_expanded");
                navigationItemAsset.getExtraBundle().putParcelable("args_dashboard_widget", mDashboardWidgetAsset);
                navigationItemAsset.getExtraBundle().putParcelable("args_widget_start_config", mWidgetStartConfig);
                // mData is read when the task runs, so the list passed is the latest delivery, not
                // the one present when it was posted.
                navigationItemAsset.getExtraBundle().putParcelableArrayList("args_flashcard_assets", mData.flashcardAssets);
                FragmentFactory.setFragment((Activity)mContext, navigationItemAsset);

                // Set up to remember the user saw the expanded widget
                String key = String.format(SHARED_PREFS_VIEWED_EXPANDED_START_USER_X, UserHelper.getActiveUser(mContext));
                // Written only after navigation has been requested, tying the once-per-user rule
                // to an actual opening.
                mSharedPreferences.edit().putBoolean(key, true).apply();
            }
        };

        // Use runnable, so we can cancel if paused.
        mView.postDelayed(mExpandWidgetRunnable, delay);
    }

    /**
     * Update (refresh) UI.
     */
    private void updateUI() {
        Debug.v();

        // Both a delivery and at least one flashcard are required; otherwise the widget is hidden
        // in the else branch.
        if (mData != null && !mData.flashcardAssets.isEmpty()) {
            // Find data.
            FlashcardAsset flashcardAsset = mData.flashcardAssets.get(0);
            String iconImageUrl = null;
            String title = null;
            String subtitle = null;

            // Show view.
            mView.setVisibility(View.VISIBLE);

            // Bind icon image url.
            if (mWidgetStartConfig.attachment_id != 0) {
                AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(mContext, mWidgetStartConfig.attachment_id);
                if (attachmentAsset != null) {
                    iconImageUrl = Utils.getImagePreviewUrl(mContext, attachmentAsset, 0);
                }
            }

            // Bind title.
            if (!TextUtils.isEmpty(mWidgetStartConfig.title)) {
                title = mWidgetStartConfig.title;
            }

            // Bind subtitle.
            if (!TextUtils.isEmpty(mWidgetStartConfig.description)) {
                subtitle = mWidgetStartConfig.description;
            }

            // Bind icon image url.
            if (!TextUtils.isEmpty(iconImageUrl)) {
                // Clearing the image and cancelling any earlier Picasso request keeps a slow load
                // from a previous refresh from landing over the new icon.
                mIconImageView.setImageDrawable(null);
                mIconImageView.setVisibility(View.VISIBLE);
                Picasso.get().cancelRequest(mIconImageView);
                Picasso.get().load(iconImageUrl).into(mIconImageView);
            } else {
                mIconImageView.setVisibility(View.GONE);
            }

            // Bind title.
            if (!TextUtils.isEmpty(title)) {
                mTitleTextView.setVisibility(View.VISIBLE);
                mTitleTextView.setText(mWidgetStartConfig.title);
            } else {
                mTitleTextView.setVisibility(View.GONE);
            }

            // Bind subtitle.
            if (!TextUtils.isEmpty(subtitle)) {
                mSubtitleTextView.setVisibility(View.VISIBLE);
                mSubtitleTextView.setText(mWidgetStartConfig.description);
            } else {
                mSubtitleTextView.setVisibility(View.GONE);
            }

            // Bind question data.
            mQuestionView.setContent(flashcardAsset, flashcardAsset.getQuestion());

            // Bind button text.
            mButton.setText(TextUtils.isEmpty(mWidgetStartConfig.start_button_text) ? getString(mData.statesCount == 0 ? R.string.start_widget_answer_your_first_question : R.string.start_widget_continue) : mWidgetStartConfig.start_button_text);

            // Bind start questions button click.
            mButton.setOnClickListener(v -> startQuestions(mData.flashcardAssets, mData.completedStartFlashcards));

            // Check if widget is eligible to expand.
            checkForExpandWidgetEligible();

            // Analytics
            HashMap<String,String> params = new HashMap<>();
            params.put(getString(R.string.property_asset_id), String.valueOf(flashcardAsset.getId()));
            params.put(getString(R.string.property_asset_type), "V3Flashcard");
            params.put(getString(R.string.property_category_id), String.valueOf(flashcardAsset.getCategoryId()));
            Analytics.getInstance().trackEvent(R.string.event_viewed_start_widget, params);

            // Handle if user answered QOTD from global start widget.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // When the per-user QOTD flag is set, the start button is pressed automatically, then
            // the flag is removed so this happens only once.
            if (preferences.getBoolean(String.format(SHARED_PREFS_ANSWERED_QOTD,
                    UserHelper.getActiveUser(mContext)), false)) {
                // User answered, so open the start screen for them.
                mButton.callOnClick();

                // Reset setting.
                preferences.edit().remove(String.format(SHARED_PREFS_ANSWERED_QOTD,
                        UserHelper.getActiveUser(mContext))).apply();
            }
        } else {
            // Hide view if no first flashcard could be found.
            mView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments mDashboardWidgetAsset is not assigned here.
            mDashboardWidgetAsset = arguments.getParcelable("args_dashboard_widget");
        }

        try {
            // A parse failure is only logged and leaves the config null.
            mWidgetStartConfig = AssetFactory.createAssetFromResponse(WidgetStartConfig.class, mDashboardWidgetAsset.getConfig());
        } catch (Exception ex) {
            Debug.w("Error deserializing Start widget config");
        }
        Debug.v("widgetStartConfig: %s", mWidgetStartConfig);

        // Used for the once-per-user expanded-screen flag in the methods above.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Setup view model.
        mWidgetStartViewModel = new ViewModelProvider(this).get(WidgetStartViewModel.class);
        // The config is handed to the view model before observing, so the first load can use it.
        mWidgetStartViewModel.setWidgetStartConfig(mWidgetStartConfig);
        // Each delivery replaces mData and fully rebinds the widget.
        mWidgetStartViewModel.getData().observe(this, data -> {
            mData = data;
            updateUI();
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_widget_start, container, false);

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();

        // Cancels a pending expand so it cannot open the expanded screen while this fragment is
        // paused; nulling it lets showWidgetStartExpanded start fresh.
        if (mExpandWidgetRunnable != null) {
            mView.removeCallbacks(mExpandWidgetRunnable);
            mExpandWidgetRunnable = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();

        // Check for update.
        mWidgetStartViewModel.loadData(mContext);

        // Check if expand widget eligible (avoiding answer your first question state).
        if (mData != null && !mData.flashcardAssets.isEmpty() && !mData.completedStartFlashcards) {
            checkForExpandWidgetEligible();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.v();

        // Find views.
        mIconImageView = view.findViewById(R.id.icon);
        mTitleTextView = view.findViewById(R.id.title);
        mSubtitleTextView = view.findViewById(R.id.subtitle);
        mQuestionView = view.findViewById(R.id.question);
        mButton = view.findViewById(R.id.button);

        // Make sure only 5 lines only
        mQuestionView.setMaxLines(5);

        // Default to hidden.
        view.setVisibility(View.GONE);
    }
}
