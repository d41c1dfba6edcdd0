/*
 * Hosts one question flashcard on a pager page, swapping a front or back child fragment into
 * R.id.container and a long-press tip into R.id.tip_container. When flashcard data arrives,
 * onFlashcardUpdated may reset the card's state, records analytics properties, restores the saved
 * answer order and starts a stats request. The stats result is kept in mFlashcardMetaDataAsset and
 * handed to each child fragment created afterwards. flip reports the answer and shows the back;
 * unflipTaggedFlashcard and unflipReviewedFlashcard report the outcome through the pager
 * callbacks, may show a modal first, then return to the front unless this is the last card.
 * mFlipped, set by flip and cleared by unflipFlashcard, tells isBackSide which side to rebuild
 * when the view is recreated.
 */
package com.qualadex.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.HapticFeedbackHelper;
import com.qualadex.android.NotificationHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.TipsDialog;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.App;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class QuestionContainerFragment extends FlashcardContainerFragment {

    /**
     * Default-preferences key for whether the long-press tip is still due. A missing value reads
     * as true, so the tip shows once and showTip then stores false.
     */
    public static final String SHARED_PREF_LONG_PRESS_TIP = "shared_pref_long_press_tip";

    /**
     * Stats for this flashcard, null until fetchMetaData succeeds. Each front or back fragment
     * built later receives it, so stats survive a flip or unflip once fetched.
     */
    private FlashcardMetaDataAsset mFlashcardMetaDataAsset;

    /**
     * True only for flashcard destinations that are not user quizzes. onFlashcardUpdated uses this
     * as its unconditional reset rule, and fetchMetaData applies the same destination test.
     */
    static boolean shouldResetState(@NonNull NavigationItemAsset navigationItemAsset) {
        Debug.v();
        String destination = navigationItemAsset.getNavigationDestination();
        Debug.v("destination: %s", destination);
        boolean resetState = NavigationDestination.isFlashcard(destination)
                && !NavigationDestination.isUserQuiz(destination);
        Debug.v("resetState: %s", resetState);
        return resetState;
    }

    /**
     * Only packs the flashcard, navigation item, page index and page size into the argument bundle
     * under fixed keys. Nothing in this class reads those keys back.
     */
    public static QuestionContainerFragment newInstance(NavigationItemAsset navigationItemAsset,
                                                        FlashcardAsset flashcardAsset, int pos, int size) {
        Debug.v("navigationDestination: %s, index: %s, size: %s, flashcardAsset: %s",
                navigationItemAsset.getNavigationDestination(), pos, size, flashcardAsset);

        QuestionContainerFragment f = new QuestionContainerFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_id", flashcardAsset);
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putInt("key_index", pos);
        args.putInt("key_size", size);
        f.setArguments(args);

        return f;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the container layout is inflated here; the front or back content is added as a
        // child fragment in onViewCreated.
        mView = inflater.inflate(R.layout.fragment_container, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // With no child manager, nothing is shown and no exception is raised.
        if (mChildFragmentManager != null) {

            // The side comes from isBackSide, so a recreated view keeps showing the back after a
            // flip and always opens review destinations on the back.
            BaseFlashcardFragment fragment = isBackSide()
                    ? FlashcardBackFragment.newInstance((FlashcardAsset) mAsset, mCategoryAsset, mNavigationItemAsset,
                    mFlashcardMetaDataAsset, mIndex, mSize)
                    : FlashcardFrontFragment.newInstance((FlashcardAsset) mAsset, mCategoryAsset, mNavigationItemAsset,
                    mFlashcardMetaDataAsset, mIndex, mSize);

            // replace drops any side already in the container. commitAllowingStateLoss avoids an
            // exception if state has already been saved, at the cost of the change possibly being
            // lost on restore.
            mChildFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void hideTip() {
        // Only a TipsDialog in the tip container is removed, so calling this when no tip is
        // showing does nothing.
        Fragment tipDialog = getChildFragmentById(R.id.tip_container);
        if (tipDialog instanceof TipsDialog) {
            mChildFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .remove(tipDialog)
                    .commitAllowingStateLoss();
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void showTip() {
        Debug.v();
        // The tip only belongs over the front side of a resumed page; a delayed call after a pause
        // or after a flip returns early.
        if (!isResumed() || !(getChildFragmentById(R.id.container) instanceof FlashcardFrontFragment)) {
            return;
        }

        // Only Ordered Response questions get the long-press tip.
        if (mAsset != null && "Ordered Response".equals(((FlashcardAsset) mAsset).getQuestionType())) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (defaultSharedPreferences.getBoolean(SHARED_PREF_LONG_PRESS_TIP, true)) {
                TipsDialog dialog = TipsDialog.newInstance(R.drawable.ic_tips_hand_long_press, R.string.tips_long_press_to_select);
                FragmentTransaction transaction = mChildFragmentManager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.add(R.id.tip_container, dialog)
                        .commitAllowingStateLoss();
                // commit writes synchronously, which the ApplySharedPref suppression allows; the
                // flag is cleared right after the tip is added, so it is never shown again even if
                // the page is left early.
                defaultSharedPreferences.edit().putBoolean(SHARED_PREF_LONG_PRESS_TIP, false).commit();

                // Schedules the hide runnable after TIP_DELAY_HIDE_TIME so the tip fades out on
                // its own.
                mHandler.postDelayed(mRunnableHideTip, TIP_DELAY_HIDE_TIME);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v(mAsset);

        // The show-tip runnable is posted on every resume; showTip itself checks that the page is
        // still resumed and on the front when it runs.
        if (mHandler != null) {
            mHandler.postDelayed(mRunnableShowTip, TIP_DELAY_SHOW_TIME);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();

        // A page left while it is not the pager's current index goes through onFlashcardUpdated
        // again, which may reset its state and re-bind the child fragment.
        if (!isCurrentIndex()) {
            if (mAsset instanceof FlashcardAsset) {
                onFlashcardUpdated();
            }
        }
    }

    @Override
    void onCategoryUpdated() {
        Debug.v("Updating category");

        // A null category leaves both the analytics properties and the child fragment untouched.
        if (mCategoryAsset != null) {
            addAnalyticsProperty(R.string.property_category_name, mCategoryAsset.getName());
            addAnalyticsProperty(R.string.property_category_id, String.valueOf(mCategoryAsset.getId()));

            // The child is cast to SuperFlashcardFragment without a type check, so whatever sits
            // in R.id.container must be one.
            Fragment fragment = getChildFragmentById(R.id.container);
            if (fragment != null) {
                ((SuperFlashcardFragment) fragment).setCategory(mCategoryAsset);
            }
        }
    }

    @Override
    void onFlashcardUpdated() {
        Debug.v("Updating flashcard");

        if (mAsset != null) {
            // forceReset applies to quiz, user quiz and scenario pages whose answer has no
            // correctness yet (getCorrect() is null). A user quiz card that was already answered
            // keeps its state, since shouldResetState also excludes user quizzes.
            boolean forceReset = (NavigationDestination.isQuiz(mNavigationItemAsset.getNavigationDestination())
                    || NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination())
                    || NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination()))
                    && ((FlashcardAsset) mAsset).getFlashcardState().getCorrect() == null;
            Debug.v("forceReset: %b", forceReset);

            // Either rule triggers the reset. For example, a plain flashcard page always resets,
            // while a scored quiz card does not.
            if (forceReset || shouldResetState(mNavigationItemAsset)) {
                resetFlashcard(mContext, (FlashcardAsset) mAsset, false);
            }

            addAnalyticsProperty(R.string.property_asset_id, String.valueOf(mAsset.getId()));
            addAnalyticsProperty(R.string.property_asset_type, mContext.getString(R.string.value_question));
            // The dashboard name is read from the navigation item's extra bundle and may be null
            // if that key was never set.
            addAnalyticsProperty(R.string.property_dashboard_name, mNavigationItemAsset.getExtraBundle().getString("key_dashboard_name"));
            // Learning module pages also record the parent type and the navigation item's extra
            // source as the parent id.
            if (NavigationDestination.isLearningModule(mNavigationItemAsset.getNavigationDestination())) {
                addAnalyticsProperty(R.string.property_parent_asset_type, "LearningModule");
                addAnalyticsProperty(R.string.property_parent_asset_id, mNavigationItemAsset.getExtraSource());
            }

            // Restore the saved answer order for Ordered Response questions
            if ("Ordered Response".equals(((FlashcardAsset) mAsset).getQuestionType())) {
                // This runs before the child gets the question, so the child sees the answers
                // already in the saved order.
                restoreOrderedResponseState();
            }

            // The request is asynchronous; the child receives the question now and the stats
            // later, if they arrive.
            fetchMetaData();

            // setQuestion pushes the possibly reset and reordered flashcard into whichever side is
            // showing.
            Fragment fragment = getChildFragmentById(R.id.container);
            if (fragment != null) {
                ((SuperFlashcardFragment) fragment).setQuestion((FlashcardAsset) mAsset);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Debug.v();

        // In quiz, user quiz and scenario pages the mark-importance action is hidden; every other
        // destination leaves it as the parent set it.
        String destination = mNavigationItemAsset.getNavigationDestination();
        if (NavigationDestination.isQuiz(destination) || NavigationDestination.isUserQuiz(destination) || NavigationDestination.isScenario(destination)) {
            MenuItem item = menu.findItem(R.id.action_mark_importance);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are only logged here.
        Debug.v(v.getId());
    }

    public void flip() {
        Debug.v();
        // The pager is told first, then analytics are sent while the answers still hold the user's
        // selection.
        mPagerNavigationCallbacks.flashcardFlip(mIndex, (FlashcardAsset) mAsset, mCategoryAsset);
        sendAnalytics();

        if (mChildFragmentManager != null) {
            String destination = mNavigationItemAsset.getNavigationDestination();
            // Only flashcard destinations switch to the back side; for others only the callback
            // and analytics above happen.
            if (NavigationDestination.isFlashcard(destination)) {
                // Set before the transaction so a later onViewCreated rebuilds the back through
                // isBackSide.
                mFlipped = true;
                // The four animators give the flip-in and flip-out pair, plus the reverse pair
                // used when the transaction is popped.
                mChildFragmentManager.beginTransaction()
                        .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                                R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                        .replace(R.id.container,
                                FlashcardBackFragment.newInstance((FlashcardAsset) mAsset, mCategoryAsset, mNavigationItemAsset,
                                        mFlashcardMetaDataAsset, mIndex, mSize))
                        .commitAllowingStateLoss();

                // Question-of-the-day answers update the answer_qotd to-do items.
                if (NavigationDestination.isQuestionOfTheDay(destination)) {
                    TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext,
                            "answer_qotd");
                }

                // Every flashcard destination except user quizzes and learning modules also
                // updates answer_question, so a question of the day can update both to-do types.
                if (!NavigationDestination.isUserQuiz(destination) && !NavigationDestination.isLearningModule(destination)) {
                    TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext,
                            "answer_question");
                }
            }
        }
    }

    private void unflipFlashcard() {
        Debug.v();

        // Returns to the front only when this is not the last page, the child manager exists and
        // the activity is not finishing. With mSize 10, index 9 gives 10 == 9 + 1, so the last
        // card stays on its back.
        if (mSize != (mIndex + 1) && mChildFragmentManager != null && !((Activity) mContext).isFinishing()) {
            mFlipped = false;
            // The new front is built with the current stats, so fetched stats are not lost on
            // unflip.
            Fragment frontFragment = FlashcardFrontFragment.newInstance((FlashcardAsset) mAsset,
                    mCategoryAsset, mNavigationItemAsset, mFlashcardMetaDataAsset, mIndex, mSize);

            mChildFragmentManager.beginTransaction()
                    .replace(R.id.container, frontFragment)
                    .commitAllowingStateLoss();

            // Reload flashcard and category data
            mFlashcardAssetViewModel.loadData(mContext);
            mCategoryAssetViewModel.loadData(mContext);
        }
    }

    /**
     * Records the tag, picks how the tag color is shown, logs the event, and then flips back. The
     * color appears right away in the plain branch, and only when the dialog is dismissed in the
     * modal branches.
     */
    void unflipTaggedFlashcard(int status) {
        Debug.v("flashcard asset: %s, flashcard status: %d", mAsset, status);

        // The status is stored first, so the modals and the tracked event follow the new state.
        updateFlashcardStatus(status);

        String destination = mNavigationItemAsset.getNavigationDestination();
        if (NavigationDestination.isQuestionOfTheDay(destination)) {
            checkForNotificationsEnabled(status);
        } else if (mSize == (mIndex + 1) && mNavigationItemAsset.getExtraBundle().getInt("extra_start_widget_dashboard_id") != 0) {
            displayStartWidgetModal(status);
        } else {
            mPagerNavigationCallbacks.flashcardColor(mIndex, status);
            HapticFeedbackHelper.performHapticFeedback(mContext, HapticFeedbackConstants.KEYBOARD_TAP);
        }

        Analytics.getInstance().trackEvent(R.string.event_tagged_practice_question, mAnalyticsProperties);

        // unflipFlashcard runs even while a modal is open; on the last card it does nothing.
        unflipFlashcard();
    }

    void unflipReviewedFlashcard(CategoryAsset categoryAsset) {
        Debug.v("flashcard asset: %s, categoryAsset: %s", mAsset, categoryAsset);

        // The reviewed category goes to the pager, then the card flips back with the same
        // last-card rule.
        mPagerNavigationCallbacks.flashcardReviewed(categoryAsset);

        unflipFlashcard();
    }

    private void checkForNotificationsEnabled(int status) {
        Debug.v("Check for notifications enabled");

        // Stores a per-user flag (the key includes the active user) that this question of the day
        // was answered, whichever branch follows.
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit().putBoolean(String.format("prefs_answered_qotd_%1$s", UserHelper.getActiveUser(mContext)), true).commit();

        // The modal is shown only when the general notification channel is off and the modal
        // cool-down has finished; in every other case only the tag color is shown.
        if (NotificationHelper.isGeneralChannelEnabled(mContext) || !NotificationHelper.isNotificationModalCoolDownFinished(mContext)) {
            // Notifications enabled or modal still cooling down, just show the tag color
            mPagerNavigationCallbacks.flashcardColor(mIndex, status);

        } else {
            // One property map is shared by all listeners. The title added in onDialogCreated is
            // therefore also sent with the yes and dismiss events.
            final HashMap<String, String> properties = new HashMap<>();
            properties.put(getString(R.string.property_source_type), getString(R.string.value_qotd_modal));
            CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext)
                    .setCancelable(false)
                    .setProductVarTypeId(R.string.modal_config_push_notification_qotd)
                    .setIcon(R.drawable.ic_notifications_qotd)
                    .setIconHeight(R.dimen.dialog_ic_notifications_height)
                    .setTitle(R.string.same_time_tomorrow)
                    .setSubTitle(R.string.enable_notifications_for_qotd_reminders)
                    .setOnDialogCreatedListener(dialogFragment -> {
                        properties.put(getString(R.string.property_title_text), dialogFragment.getTitle());
                        Analytics.getInstance().trackEvent(R.string.event_viewed_premessage_modal, properties);
                    })
                    .setPositiveButton(getString(R.string.yes), true, 0, (dialog, which) -> {
                        // Yes requests notifications on the general channel and resets the
                        // cool-down.
                        NotificationHelper.startNotificationsRequest((Activity) mContext, "hlt_notification_channel_general");
                        NotificationHelper.resetNotificationModalCoolDown(mContext);
                        Analytics.getInstance().trackEvent(R.string.event_selected_yes_on_premessage_modal, properties);
                    })
                    .setNeutralButton(R.string.not_right_now, (dialog, which) ->
                            Analytics.getInstance().trackEvent(R.string.event_dismissed_premessage_modal, properties))
                    .setOnDismissListener(dialog -> mPagerNavigationCallbacks.flashcardColor(mIndex, status));
            builder.create().show();

            // The cool-down state is updated as soon as the modal is shown, not when the user
            // answers.
            NotificationHelper.updateNotificationModalCoolDownState(mContext);
        }
    }

    /**
     * Shows the start widget modal, whose positive button opens the flashcards loaded for the
     * start widget's grouping and category. Without flashcards only the tag color is shown.
     */
    private void displayStartWidgetModal(int status) {
        Debug.v("Display Start Widget modal");
        // Both ids come from the navigation item's extra bundle and default to 0 when absent.
        int groupingId = mNavigationItemAsset.getExtraBundle().getInt("extra_start_widget_modal_grouping_id");
        int categoryId = mNavigationItemAsset.getExtraBundle().getInt("extra_start_widget_modal_category_id");
        Debug.v("groupingId: %d, startCategoryId: %d", groupingId, categoryId);

        ArrayList<FlashcardAsset> flashcards = AssetHelper.loadFlashcardsForStartWidget(mContext, groupingId, categoryId);
        // An empty list skips the modal and only shows the tag color.
        if (flashcards.size() > 0) {
            CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(mContext)
                    .setCancelable(false)
                    .setProductVarTypeId(R.string.modal_config_start_widget)
                    .setIconHeight(R.dimen.dialog_ic_start_height)
                    .setTitleSize(R.dimen.dialog_title_size_large)
                    .setPositiveButton(R.string.next_question, (dialog, which) -> {
                        // Next question opens a new flashcards destination holding the loaded
                        // list, and logs the category id as the destination.
                        final NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                        navigationItemAsset.setNavigationDestination("flashcards");

                        FragmentFactory.setFragment((Activity) mContext, navigationItemAsset, flashcards);

                        final HashMap<String, String> properties = new HashMap<>();
                        properties.put(getString(R.string.property_button_type), getString(R.string.value_positive));
                        properties.put(getString(R.string.property_button_text), ((CustomDialogFragment) dialog).getPositiveButtonText());
                        properties.put(getString(R.string.property_destination_id), String.valueOf(categoryId));
                        properties.put(getString(R.string.property_destination_type), getString(R.string.value_category));
                        Analytics.getInstance().trackEvent(R.string.event_interacted_with_start_widget_modal, properties);
                    })
                    .setNeutralButton(R.string.not_right_now, (dialog, which) -> {
                        // Not right now logs the start-widget dashboard id as the destination,
                        // using the negative button text.
                        final HashMap<String, String> properties = new HashMap<>();
                        properties.put(getString(R.string.property_button_type), getString(R.string.value_negative));
                        properties.put(getString(R.string.property_button_text), ((CustomDialogFragment) dialog).getNegativeButtonText());
                        properties.put(getString(R.string.property_destination_id), String.valueOf(mNavigationItemAsset.getExtraBundle().getInt("extra_start_widget_dashboard_id")));
                        properties.put(getString(R.string.property_destination_type), getString(R.string.value_dashboard));
                        Analytics.getInstance().trackEvent(R.string.event_interacted_with_start_widget_modal, properties);
                    })
                    .setOnDismissListener(dialog -> mPagerNavigationCallbacks.flashcardColor(mIndex, status));
            builder.create().show();

            // The viewed event is sent right after show, apart from the button events.
            final HashMap<String, String> properties = new HashMap<>();
            properties.put(getString(R.string.property_source), getString(R.string.value_first_question_answered));
            Analytics.getInstance().trackEvent(R.string.event_viewed_start_widget_modal, properties);
        } else {
            // No flashcards loaded, show tag color
            mPagerNavigationCallbacks.flashcardColor(mIndex, status);
        }
    }

    private void fetchMetaData() {
        // if the user has access to advanced flashcard stats, fetch the data
        if (PurchaseOrderHelper.getInstance(mContext).getPurchaseData().purchasedFeatures.contains("Advanced Flashcard Stats") &&
                (NavigationDestination.isFlashcard(mNavigationItemAsset.getNavigationDestination())
                        && !NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination()))) {
            // The URL is the base URL plus the path from the Api annotation on
            // FlashcardMetaDataAsset plus the asset id, so asset 42 ends in that path followed by
            // /42.
            String url = Uri.parse(com.qualadex.android.network.ApiConfig.getBaseUrl()).buildUpon()
                    .appendEncodedPath(FlashcardMetaDataAsset.class.getAnnotation(Api.class).path())
                    .appendEncodedPath(String.valueOf(mAsset.getId())).toString();

            new NetworkClient.Builder(mContext)
                    .setUrl(url)
                    .setCallback(new NetworkClient.Callback() {
                        @Override
                        public void failed(Response response) {
                            // A failure is only logged; the field keeps its previous value and the
                            // child keeps its current stats.
                            Debug.v("Failed to fetch flashcard answer stats: %s", response);
                        }

                        @Override
                        public void success(Response response) {
                            Debug.v("Flashcard meta data response: %s", response);

                            // The parsed result replaces the field even when it is null.
                            mFlashcardMetaDataAsset = AssetFactory.createAssetFromResponse(FlashcardMetaDataAsset.class, response.content);

                            if (mFlashcardMetaDataAsset != null && mView != null) {
                                // View.post runs the update on the UI thread, and only if this
                                // fragment still has a view. The container is read at run time, so
                                // the stats go to whichever side is showing then.
                                mView.post(() -> {
                                    Fragment fragment = getChildFragmentById(R.id.container);
                                    if (fragment instanceof BaseFlashcardFragment) {
                                        ((BaseFlashcardFragment) fragment).updateFlashcardStats(mFlashcardMetaDataAsset);
                                    }
                                });
                            }
                        }
                    }).buildAndExecute();
        }
    }

    private boolean isBackSide() {
        String destination = mNavigationItemAsset.getNavigationDestination();
        // The back side is shown after a flip and always on quiz review, scenario review and
        // internal discussion pages.
        boolean isBackSide = mFlipped ||
                NavigationDestination.isQuizReview(destination) ||
                NavigationDestination.isScenarioReview(destination) ||
                "internal_discussion_flashcard".equals(destination);
        Debug.v("isBackSide: %b", isBackSide);
        return isBackSide;
    }

    private Fragment getChildFragmentById(int containerId) {
        // Returns null when there is no child manager or no fragment in that container, so callers
        // must check the result.
        if (mChildFragmentManager != null) {
            Debug.v("index: %d", mIndex);
            Fragment f = mChildFragmentManager.findFragmentById(containerId);
            Debug.v("fragment: %s", f);
            return f;
        }

        return null;
    }

    /**
     * Reorders the {@link AnswerAsset}s of this {@link FlashcardAsset} to match the ordered
     * answer ids saved in its flashcard state.
     */
    private void restoreOrderedResponseState() {
        Debug.v();

        // Without a flashcard state the answers keep their current order.
        if (((FlashcardAsset) mAsset).getFlashcardState() != null) {
            ArrayList<AnswerAsset> answerAssets = ((FlashcardAsset) mAsset).getAnswers();
            int[] orderedAnswerIds = ((FlashcardAsset) mAsset).getFlashcardState()
                    .getRawAnswerDataAsOrderedResponseEntry().getOrderedAnswerIds();

            // Each pass moves the answer with the id at position index into that slot. For answers
            // with ids [1,2,3] and saved order [3,1,2]: index 0 swaps slots 0 and 2 giving
            // [3,2,1], index 1 finds id 1 at slot 2 and swaps giving [3,1,2], and index 2 swaps
            // slot 2 with itself.
            for (int index = 0; index < orderedAnswerIds.length; index++) {
                int orderedAnswerId = orderedAnswerIds[index];

                // The scan restarts at 0 on each pass. An id with no matching answer leaves the
                // list unchanged for that index.
                for (int pos = 0; pos < answerAssets.size(); pos++) {
                    AnswerAsset answerAsset = answerAssets.get(pos);
                    if (answerAsset.getId() == orderedAnswerId) {
                        Collections.swap(answerAssets, index, pos);
                        break;
                    }
                }
            }
        }
    }

    private void sendAnalytics() {
        Debug.v();

        // The four builders collect bracketed, comma-separated lists. A length greater than 1
        // means an item already follows the opening bracket, so a separator is needed.
        StringBuilder correctAnswers = new StringBuilder("[");
        StringBuilder correctAnswerIds = new StringBuilder("[");
        StringBuilder chosenAnswers = new StringBuilder("[");
        StringBuilder chosenAnswerIds = new StringBuilder("[");

        switch (((FlashcardAsset) mAsset).getQuestionType()) {

            case "Cloze / Dropdown":
            case "SATA":
            case "Single Correct SATA":
            case "Multiple Choice":
            case "Drag and Drop":
            case "Bowtie":
            case "Highlight":
            case "Blank Text Completion":
            case "Fractional Numeric Entry":
            case "Numeric Entry":
                // Correct and selected answers are gathered separately, with text quoted and ids
                // bare. For correct answers A (id 5) and C (id 7) the result is ["A", "C"] and [5,
                // 7].
                for (AnswerAsset answerAsset : ((FlashcardAsset) mAsset).getAnswers()) {
                    if (answerAsset.getCorrect()) {
                        if (correctAnswers.length() > 1) {
                            correctAnswers.append(", ");
                            correctAnswerIds.append(", ");
                        }

                        correctAnswers.append("\"").append(answerAsset.getRawContent()).append("\"");
                        correctAnswerIds.append(answerAsset.getId());
                    }

                    if (answerAsset.isSelected()) {
                        if (chosenAnswers.length() > 1) {
                            chosenAnswers.append(", ");
                            chosenAnswerIds.append(", ");
                        }

                        chosenAnswers.append("\"").append(answerAsset.getRawContent()).append("\"");
                        chosenAnswerIds.append(answerAsset.getId());
                    }
                }

                break;
            case "Matrix Grid":
                // Each grid row becomes one quoted entry such as "Row: Header" in both text lists.
                // The id lists stay [] for this type.
                for (AnswerAsset answerAsset : ((FlashcardAsset) mAsset).getAnswers()) {
                    if (correctAnswers.length() > 1) {
                        correctAnswers.append(", ");
                        chosenAnswers.append(", ");
                    }

                    correctAnswers.append("\"").append(answerAsset.getRawContent()).append(": ");
                    chosenAnswers.append("\"").append(answerAsset.getRawContent()).append(": ");

                    ArrayList<Boolean> columnCorrect = answerAsset.getMatrixGridCorrect();
                    ArrayList<Boolean> columnSelected = answerAsset.getMatrixGridSelected();

                    if (columnCorrect != null && columnSelected != null) {
                        // Column index i is labeled with header i + 1, so header 0 is never used
                        // as a column label.
                        for (int index = 0; index < columnCorrect.size(); index++) {
                            if (columnCorrect.get(index)) {
                                correctAnswers.append(((FlashcardAsset) mAsset).getColumnHeaders().get(index + 1));
                                correctAnswers.append(", ");
                            }

                            if (columnSelected.get(index)) {
                                chosenAnswers.append(((FlashcardAsset) mAsset).getColumnHeaders().get(index + 1));
                                chosenAnswers.append(", ");
                            }
                        }

                        // The last two characters are swapped for the closing quote, turning the
                        // trailing ", " into ". With headers [h0, h1, h2] and only the second
                        // column correct, the row becomes "Row: h2".
                        correctAnswers.replace(correctAnswers.length() - 2, correctAnswers.length(), "\"");
                        chosenAnswers.replace(chosenAnswers.length() - 2, chosenAnswers.length(), "\"");
                    }
                }

                break;
        }

        // Types matched by neither case reach this point with all four lists as [].
        correctAnswers.append("]");
        correctAnswerIds.append("]");
        chosenAnswers.append("]");
        chosenAnswerIds.append("]");

        switch (((FlashcardAsset) mAsset).getQuestionType()) {

            case "Fractional Numeric Entry":
            case "Numeric Entry":
                // For numeric entry types, the chosen list built above is replaced by the raw
                // answer data in brackets.
                chosenAnswers = new StringBuilder("[");
                chosenAnswers.append(((FlashcardAsset) mAsset).getFlashcardState().getRawAnswerData());
                chosenAnswers.append("]");
                break;
        }

        addAnalyticsProperty(R.string.property_correct_answers, correctAnswers.toString());
        addAnalyticsProperty(R.string.property_chosen_answers, chosenAnswers.toString());
        addAnalyticsProperty(R.string.property_correct_answer_id, correctAnswerIds.toString());
        addAnalyticsProperty(R.string.property_chosen_answer_id, chosenAnswerIds.toString());
        // The qotd property becomes the true or false string from resources.
        addAnalyticsProperty(R.string.property_qotd, mContext.getString(NavigationDestination.isQuestionOfTheDay(mNavigationItemAsset.getNavigationDestination())
                ? R.string.value_true : R.string.value_false));

        // Correctness is worked out by Utils from the flashcard, apart from the lists built above.
        boolean correct = Utils.isAnsweredCorrectly(mContext, (FlashcardAsset) mAsset);
        addAnalyticsProperty(R.string.property_answer_was, getString(correct ? R.string.correct : R.string.incorrect));

        // The subscription property is added only when a highest owned purchase order of the app's
        // purchase order type exists.
        BaseAsset purchaseOrder = AssetHelper.loadPurchaseOrderHighestOwned(mContext.getContentResolver(), null,
                App.getInstance(mContext).getPurchaseOrderTypeName());
        if (purchaseOrder != null) {
            addAnalyticsProperty(R.string.property_subscription_purchase_order, String.valueOf(purchaseOrder.getId()));
        }

        // Each answered question adds 1 to the profile counter and increments the custom
        // dimension, whatever the destination.
        Analytics.getInstance().incrementProfileProperty(R.string.property_answered_practice_questions, 1L);
        Analytics.getInstance().incrementCustomDimension(Analytics.LocalyticsCustomDimensions.ANSWERED_PRACTICE_QUESTIONS);

        // Quiz pages log the quiz event, scenario pages the case event, and all other pages the
        // practice event, all with the shared analytics properties.
        if (NavigationDestination.isQuiz(mNavigationItemAsset.getNavigationDestination())) {
            Analytics.getInstance().trackEvent(R.string.event_answered_quiz_question, mAnalyticsProperties);
        } else if (NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination())) {
            Analytics.getInstance().trackEvent(R.string.event_answered_case_question, mAnalyticsProperties);
        } else {
            Analytics.getInstance().trackEvent(R.string.event_answered_practice_question, mAnalyticsProperties);
        }
    }
}
