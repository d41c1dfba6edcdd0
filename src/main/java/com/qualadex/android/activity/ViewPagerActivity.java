/*
 * Pages through a list of assets (flashcards, terminology, quizzes or scenarios) and keeps a
 * progress meter, streaks, credit limits and rate-app prompts in step with the pager. onCreate
 * builds the ProgressMeterData from saved state, intent extras or defaults, sets the start index
 * and paging limit, and then hands the assets to the adapter. The card fragments then call the
 * PagerNavigationCallbacks methods. These update stats and counters and call nextCard, which moves
 * the pager and checks credits and the rate-app prompt. When no card is left, finishCard,
 * finishQuizCard or showQuizSummary ends the activity, sometimes after a dialog or a summary
 * screen. mCurrentIndex, mStreakMap, mProgressMeterData and the shared-preference counter are the
 * state that these paths share.
 */
package com.qualadex.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.HapticFeedbackHelper;
import com.qualadex.android.PagerNavigationCallbacks;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.R;
import com.qualadex.android.RateLimitHelper;
import com.qualadex.android.ShareHelper;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.TodoListHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.adapter.AssetPagerAdapter;
import com.qualadex.android.adapter.BasePagerAdapter;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.dialog.BaseDialogFragment;
import com.qualadex.android.dialog.CategoryCompletedTransitionFragment;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.App;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardShareData;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.RateLimitModalConfig;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.ui.CreditView;
import com.qualadex.android.ui.ProgressMeter;

import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Acts as the PagerNavigationCallbacks target, so the card fragments drive navigation through
 * modelNext, flashcardColor, flashcardFlip and flashcardReviewed rather than moving the pager
 * themselves.
 */
public class ViewPagerActivity extends BasePagerActivity implements PagerNavigationCallbacks {

    /**
     * Boolean key in the navigation asset's extra bundle. launchOnboardingCategoriesList reads it
     * and also copies it onto the category list it opens, so the onboarding flag carries over to
     * the next screen.
     */
    public static final String KEY_ONBOARDING_FLOW = "key_onboarding_flow";

    // Is saved in preferences
    private static final String KEY_COMPLETED_QUESTIONS = "completedQuestions";
    // Preference keys for the rate app dialog
    private static final String PREFS_SHOW_RATE_APP_DIALOG = "prefs_show_rate_app_dialog";
    /**
     * The %1$s is replaced with the active user from UserHelper, so the has-rated flag is stored
     * once per user. Format user "u1" and the key becomes prefs_has_rated_app_u1.
     */
    private static final String PREFS_HAS_RATED_APP_USER_X = "prefs_has_rated_app_%1$s";

    // Number of pages kept offscreen on each side
    private static final int PAGE_LIMIT = 2;

    /**
     * Maps a category id to the number of correct answers in a row seen in this activity instance.
     * Key 0 holds the streak across all categories. SparseIntArray.get returns 0 for a missing
     * key, so the first correct answer yields 1.
     */
    protected SparseIntArray mStreakMap = new SparseIntArray();
    protected ProgressMeter mProgressMeter;
    /**
     * Holds the color counts, unanswered count and current index. It is read from the intent or
     * saved state under "key_extras0" and written back there in onSaveInstanceState.
     */
    protected ProgressMeterData mProgressMeterData;
    protected SharedPreferences mSharedPreferences;
    /**
     * In-memory copy of the KEY_COMPLETED_QUESTIONS preference. onResume reloads it and
     * updateCompletedQuestions increments and stores it.
     */
    protected int mCompletedQuestions;
    /**
     * The rate-app flag is set only when the counter lands exactly on one of these values, so the
     * 75th regular flashcard answer sets it and the 76th does not.
     */
    private static final int[] RATE_APP_DIALOG_ANSWERED_QUESTIONS = {75, 225, 450, 750, 1125, 1575};
    protected CreditView mCreditView;
    /**
     * Non-null only while the credit lock dialog is showing. checkForRateLimit uses it to avoid
     * building a second dialog, and dismissRateLimitLockDialogFragment clears it.
     */
    private CustomDialogFragment mRateLimitLockDialogFragment;

    @Override
    public BasePagerAdapter setupAdapter() {
        Debug.v();

        // The cast requires mContext to be a FragmentActivity, which holds when the context is
        // this activity.
        return new AssetPagerAdapter((FragmentActivity) mContext, mNavigationItemAsset);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_viewpager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Debug.v();

        // With null or empty assets there is nothing to page, so the else branch shows a toast and
        // finishes.
        if (mAssets != null && mAssets.size() != 0) {
            String destination = mNavigationItemAsset.getNavigationDestination();

            // Changes the background for terminology
            if (NavigationDestination.isTerminology(destination)) {
                findViewById(R.id.coordinator_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.black_10_transparent));
            }

            // Fetch preferences
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Extras
            Bundle extras = getIntent().getBundleExtra("key_intent_extra");

            if (extras != null) {
                // Intent extras give the starting data, for example the counts from an earlier
                // round.
                mProgressMeterData = extras.getParcelable("key_extras0");
            }

            Debug.v(mProgressMeterData);

            // Saved state is read after the intent extras so that it wins, because it carries the
            // index stored in onSaveInstanceState.
            if (savedInstanceState != null) {
                mProgressMeterData = savedInstanceState.getParcelable("key_extras0");
            }

            if (mProgressMeterData == null) {
                // Fallback when neither source gave data. It treats every asset as part of the
                // total, with zero for the color counts and index.
                mProgressMeterData = new ProgressMeterData(mContext, mAssets.size(), 0, 0, 0, false, FlashcardStatus.getInstance(mContext).unanswered);
            }

            Debug.v("progressMeterData: %s", mProgressMeterData);

            // ProgressMeter
            mProgressMeter = findViewById(R.id.bar);
            // The tag lets other code look up this meter view by "tag_question_progress_holder".
            mProgressMeter.setTag("tag_question_progress_holder");

            if (canShareContent()) {
                // Create the FlashcardShareData immediately so that the data is present
                // when the fragment requires the info to share data.
                FlashcardShareData shareData = ShareHelper.getFlashcardShareData(mContext);
                // This runs before mAdapter.setAssets, so the share data is already in the extra
                // bundle when the adapter builds its fragments.
                mNavigationItemAsset.getExtraBundle().putParcelable("key_flaschard_share_data", shareData);
            }

            // Destinations that use tags draw a multi-color bar in updateProgress, so only
            // single-color destinations get a fixed color: accent for most, floater for scenarios.
            if (!usesTags()) {
                if (!NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination())) {
                    mProgressMeter.setColors(mContext, R.color.accent_one);
                } else {
                    mProgressMeter.setColors(mContext, R.color.floater_one);
                }
            }

            // Index
            int index = (mProgressMeterData == null ? 0 : mProgressMeterData.getIndex());
            mCurrentIndex = index;

            Debug.v("index: %d", index);

            // Asset type
            if (NavigationDestination.isQuiz(destination) || NavigationDestination.isScenario(destination)) {
                // Non-review quizzes and scenarios cap paging at the current question, so the
                // pager cannot show questions past it. nextCard and updateStats raise the cap as
                // questions are answered.
                if (!NavigationDestination.isQuizReview(destination) && !NavigationDestination.isScenarioReview(destination)) {
                    ((AssetPagerAdapter) mAdapter).setPagingRightLimitIndex(mCurrentIndex);

                    if (!NavigationDestination.isUserQuiz(destination)) {
                        String todoItemType = "quiz";
                        if (NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination())) {
                            todoItemType = "scenario";
                        }

                        if ("internal_quiz_grouping".equals(destination)) {
                            todoItemType = "navigation_group";
                        }

                        // update associated todo list item state when starting quiz
                        TodoListHelper.updateTodoListItemStatesForTodoItemType(mContext, "view_asset", todoItemType, mNavigationItemAsset.getResourceId());
                    }
                }
            }

            // Load after the index is set
            mAdapter.setAssets(mAssets);

            // Scroll to specified index
            mPager.setCurrentItem(mCurrentIndex, false);

            // Rate-limited destinations get a credit view on the right of the toolbar.
            // updateRateLimitUi later shows or hides its progress.
            if (RateLimitHelper.isRateLimitedDestination(destination)) {
                mCreditView = new CreditView(mContext);

                mToolbar.addView(mCreditView);

                ((Toolbar.LayoutParams) mCreditView.getLayoutParams()).gravity = Gravity.RIGHT;
            }

            // These destinations advance only through modelNext, flashcardColor or flashcardFlip,
            // so user swiping is turned off; the progress meter shows the title and the place.
            if (NavigationDestination.isFlashcard(destination) || NavigationDestination.isQuiz(destination) || NavigationDestination.isScenario(destination)) {
                mProgressMeter.setVisibility(View.VISIBLE);
                disableSwiping();
            }

            // Draws the first "n of m" text and the bar for the start index.
            updateProgress();
        } else {
            // Reached only when there are no assets to show.
            Toast.makeText(mContext, R.string.could_not_display_items, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items leaves these destinations with an empty options
        // menu. All other destinations get the base class menu.
        String navigationDestination = mNavigationItemAsset.getNavigationDestination();

        if (NavigationDestination.isFlashcard(navigationDestination)
                || NavigationDestination.isTerminology(navigationDestination)
                || NavigationDestination.isQuiz(navigationDestination)
                || NavigationDestination.isScenario(navigationDestination)) {

            // Do not display any options menu items for these destinations.
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    protected int getOffscreenPageLimit() {
        // Two pages stay built on each side of the current page.
        return PAGE_LIMIT;
    }

    @Override
    protected void onPageSelectedBehavior(int position) {
        Debug.v(position);

        // Runs on every page change, so the meter stays correct whether the page changed by swipe
        // or by nextCard or previousCard.
        updateProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Debug.v(mNavigationItemAsset);

        // Update
        mCompletedQuestions = mSharedPreferences.getInt(KEY_COMPLETED_QUESTIONS, 0);

        // Rate limit dialog fragment
        checkForRateLimit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Debug.v();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Clearing after super removes everything the base classes stored, so "key_extras0" is the
        // only entry that survives in the bundle.
        bundle.clear();

        Debug.v();

        // Copies the live index into the data so that onCreate resumes on the same card after
        // recreation.
        mProgressMeterData.setIndex(mCurrentIndex);

        bundle.putParcelable("key_extras0", mProgressMeterData);
    }

    @Override
    boolean displayToolbarTitle() {
        // Returns false so that the title is shown by the progress meter through setToolbarTitle
        // rather than by the toolbar itself.
        return false;
    }

    @Override
    public void setToolbarTitle(@Nullable String title) {
        super.setToolbarTitle(title);

        if (mProgressMeter != null) {
            mProgressMeter.updateTitle(title);
        }
    }

    /**
     * Flips to next card.
     */
    @Override
    public void modelNext() {
        Debug.v();

        // Advances without recording any answer. At the last card, finishCard ends the activity.
        finishCard();
    }

    /**
     * Prevents to flip to next card.
     */
    @Override
    public void disableSwiping() {
        Debug.v();

        // Turns off only user swipes on the pager. setCurrentItem calls from nextCard and
        // previousCard still move it.
        mPager.setUserInputEnabled(false);
    }

    /**
     * Allow to flip to next card.
     */
    @Override
    public void enableSwiping() {
        Debug.v();

        mPager.setUserInputEnabled(true);
    }

    /**
     * Flips to previous card.
     */
    @Override
    public void modelPrevious() {
        Debug.v();

        previousCard();
    }

    /**
     * Updates the status of the current question and moves on.
     *
     * @param currentQuestion Question for current fragment
     * @param color           Status color
     */
    @Override
    public void flashcardColor(int currentQuestion, int color) {
        Debug.v();

        // Update progress meter data
        if (mProgressMeterData != null) {
            // Records the chosen color for the question in the data that updateProgress reads.
            // This is skipped if the data is null.
            mProgressMeterData.setStatus(mContext, currentQuestion, color);
        }

        // Must run before finishCard, because updateCompletedQuestions reads the asset at
        // mCurrentIndex and finishCard advances that index.
        updateCompletedQuestions();

        finishCard();
    }

    /**
     * Finishes current card and navigates to the next question. Finishes the activity if there are no more questions.
     */
    private void finishCard() {
        Debug.v();

        // nextCard returns false only on the last card, and in that case mCurrentIndex still
        // points at that card.
        if (nextCard() == false) {
            // Does nothing unless the onboarding flag is set. Otherwise it opens the category list
            // before this activity finishes.
            launchOnboardingCategoriesList();

            String previousCategoryName = null;

            // Show the category completed transition if all questions of a subcategory have been answered.
            if (NavigationDestination.isPracticeQuestionCategory(mNavigationItemAsset.getNavigationDestination())) {
                // The transition is shown only when the data reports everything completed and
                // nothing unanswered.
                if (mProgressMeterData.isCompletedAll() && mProgressMeterData.getUnanswered() == 0) {
                    Asset asset = mAssets.get(mCurrentIndex);

                    if (asset instanceof FlashcardAsset) {
                        int categoryId = ((FlashcardAsset) asset).getCategoryId();
                        CategoryAsset categoryAsset = AssetHelper.loadCategory(mContext.getContentResolver(), categoryId, false, false);

                        if (categoryAsset != null) {
                            int parentCategoryId = categoryAsset.getParentCategoryId();

                            // Only a subcategory, meaning one with a parent id above 0, supplies a
                            // name. A top-level category finishes without the transition.
                            if (parentCategoryId > 0) {
                                previousCategoryName = categoryAsset.getName();
                            }
                        }
                    }
                }
            }

            Debug.v("categoryName: %s", previousCategoryName);

            if (previousCategoryName != null) {
                BaseDialogFragment fragment = CategoryCompletedTransitionFragment.newInstance(previousCategoryName);
                fragment.show(this);

                // Finish after the dialog is finished.
                fragment.setOnDismissListener(dialog -> finish());
            } else {
                finish();
            }
        }
    }

    /**
     * Finishes current card.
     */
    private void finishQuizCard(CategoryAsset categoryAsset) {
        // Quiz variant of finishCard: the last card leads to the summary screen instead of a
        // category transition.
        Debug.v();

        if (nextCard() == false) {
            showQuizSummary(categoryAsset);
        }
    }

    @Override
    public void flashcardFlip(int currentQuestion, FlashcardAsset flashcardAsset, CategoryAsset categoryAsset) {
        Debug.v("index: %d, flashcardAsset: %s", currentQuestion, flashcardAsset);

        // Stats come first, then the credit UI with cardFlipped set to true, which lets the
        // halfway animation play only after an actual answer.
        updateStats(currentQuestion, flashcardAsset, categoryAsset);

        updateRateLimitUi(true);

        if (NavigationDestination.isQuiz(mNavigationItemAsset.getNavigationDestination())
                || NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination())) {

            // The items-questions-style quiz does not advance on a flip. Other quizzes and
            // scenarios advance, or show the summary at the end.
            if (!"internal_user_quiz_item_questions_style".equals(mNavigationItemAsset.getNavigationDestination())) {
                finishQuizCard(categoryAsset);
            }
        }
    }

    /**
     * Moves on after a reviewed flashcard; shows the quiz summary at the end of a user quiz.
     */
    @Override
    public void flashcardReviewed(CategoryAsset categoryAsset) {
        Debug.v();

        updateCompletedQuestions();

        if (nextCard() == false) {
            // At the last card only user quizzes open the summary. For other destinations the
            // activity stays on the last card.
            if (NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination())) {
                showQuizSummary(categoryAsset);
            }
        }
    }

    /**
     * Attempts to navigate to the next card. If there are no more cards, {@code false} is returned.
     *
     * @return {@code true} indicating there are more cards, {@code false} otherwise.
     */
    private boolean nextCard() {
        Debug.v();

        boolean next;

        // Advancing needs an adapter that has a page after mCurrentIndex and a pager. Otherwise
        // the method only runs the checks below and returns false.
        if (mAdapter != null && mAdapter.hasNext(mCurrentIndex) && mPager != null) {
            next = true;

            mCurrentIndex++;

            Integer pagingRightLimitIndex = ((AssetPagerAdapter) mAdapter).getPagingRightLimitIndex();

            // Increase right paging limit if needed
            if (pagingRightLimitIndex != null && mCurrentIndex > pagingRightLimitIndex) {
                ((AssetPagerAdapter) mAdapter).setPagingRightLimitIndex(mCurrentIndex);
            }

            mPager.setCurrentItem(mCurrentIndex, true);
        } else {
            next = false;
        }

        // Runs on both outcomes and checks the card at mCurrentIndex, which is the new card after
        // a move or the same card at the end.
        checkForRateLimit();

        if (next) {
            // The rate-app prompt is considered only after an actual move to another card.
            checkForRateApp();
        }

        return next;
    }

    /**
     * Navigates to the previous card.
     */
    private void previousCard() {
        Debug.v();

        if (mPager != null) {
            // Steps the shared index back and scrolls with animation. onPageSelectedBehavior then
            // refreshes the meter.
            mCurrentIndex--;

            mPager.setCurrentItem(mCurrentIndex, true);
        }
    }

    /**
     * Launches into the onboarding flashcard category list.
     */
    private void launchOnboardingCategoriesList() {
        Debug.v();

        Bundle extras = mNavigationItemAsset.getExtraBundle();

        // getBoolean defaults to false, so the method does nothing when the flag was never put in
        // the bundle.
        if (extras.getBoolean(KEY_ONBOARDING_FLOW)) {
            CategoryAsset categoryAsset = AssetHelper.loadCategory(getContentResolver(), mNavigationItemAsset.getResourceId(), false, false);

            if (categoryAsset != null) {
                NavigationItemAsset navigationAsset = new NavigationItemAsset();
                navigationAsset.setNavigationDestination("flashcard_categories");
                // The list is opened for the category's type, with the category's own id passed as
                // an extra.
                navigationAsset.setResourceId(categoryAsset.getCategoryTypeId());
                navigationAsset.getExtraBundle().putBoolean(KEY_ONBOARDING_FLOW, true);
                navigationAsset.getExtraBundle().putInt("extra_categories_category_id", categoryAsset.getId());
                FragmentFactory.setFragment(this, navigationAsset);
            }
        }
    }

    /**
     * Picks the summary destination from the current one and tracks a completion event. It then
     * opens the summary with the same id, name and extras, choosing the category id as resource
     * when one is given, and finishes this activity.
     */
    private void showQuizSummary(@Nullable CategoryAsset categoryAsset) {
        Debug.v(categoryAsset);

        String quizSummaryDestination;

        HashMap<String, String> properties = new HashMap<>();

        // Track analytics for completed quiz
        if (NavigationDestination.isUserQuiz(mNavigationItemAsset.getNavigationDestination())) {
            // User quizzes track the quiz name and always use the custom review. No category
            // property or checklist step applies to them.
            properties.put(getString(R.string.property_name_of_quiz), mNavigationItemAsset.getName());

            Analytics.getInstance().trackEvent(R.string.event_completed_custom_quiz, properties);

            quizSummaryDestination = "internal_custom_quiz_review";
        } else {
            // The grouping check comes before the scenario check, so it wins for any destination
            // that matches both. Plain quizzes fall to the generic review.
            if (NavigationDestination.isQuizGrouping(mNavigationItemAsset.getNavigationDestination())) {
                quizSummaryDestination = "internal_quiz_grouping_review";
            } else if (NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination())) {
                quizSummaryDestination = "internal_scenario_review";
            } else {
                quizSummaryDestination = "internal_quiz_review";
            }

            // The "Complete Mobile Mini Sim" extra marks the checklist action of the same name as
            // done.
            if (mNavigationItemAsset.getExtraBundle().getBoolean("Complete Mobile Mini Sim", false)) {
                // Track as checklist item action completed
                ChecklistHelper.completedChecklistAction(mContext, "Complete Mobile Mini Sim");
            }

            if (categoryAsset != null) {
                properties.put(getString(R.string.property_quiz_category_id), String.valueOf(categoryAsset.getId()));
            }

            if (NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination())) {
                Analytics.getInstance().trackEvent(R.string.event_completed_case_quiz, properties);
            } else {
                Analytics.getInstance().trackEvent(R.string.event_completed_quiz, properties);
            }
        }

        NavigationItemAsset quizSummaryNavigationAsset = new NavigationItemAsset();
        quizSummaryNavigationAsset.setId(mNavigationItemAsset.getId());
        quizSummaryNavigationAsset.setName(mNavigationItemAsset.getName());
        quizSummaryNavigationAsset.setNavigationDestination(quizSummaryDestination);

        if (categoryAsset != null) {
            quizSummaryNavigationAsset.setResourceId(categoryAsset.getId());
        } else {
            quizSummaryNavigationAsset.setResourceId(mNavigationItemAsset.getResourceId());
        }

        // Copies all current extras, including the onboarding flag, onto the summary's bundle.
        quizSummaryNavigationAsset.getExtraBundle().putAll(mNavigationItemAsset.getExtraBundle());

        FragmentFactory.setFragment(this, quizSummaryNavigationAsset);

        // Finishes right after opening the summary, which is shown by a different screen.
        finish();
    }

    /**
     * Display the rate app dialog (if applicable), by the following flow:
     * 1. Displays "Are you enjoying ___" dialog
     * 2. If Yes, requests an app rating
     * 3. If No, displays the "Help us improve..." dialog, which offers to send feedback by email.
     * Steps 1, 2 only happen once for the logged user, with step 3 able to happen many times.
     */
    private void checkForRateApp() {
        Debug.v();

        // Only regular flashcards take part. updateCompletedQuestions sets the flag for the same
        // set of destinations.
        if (isRegularFlashcardDestination()) {
            boolean showDialogRateApp = mSharedPreferences.getBoolean(PREFS_SHOW_RATE_APP_DIALOG, false);

            if (showDialogRateApp) {

                // Remove flag so that we don't display the rate app dialog again.
                mSharedPreferences.edit().remove(PREFS_SHOW_RATE_APP_DIALOG).apply();

                boolean hasRatedApp = mSharedPreferences.getBoolean(String.format(PREFS_HAS_RATED_APP_USER_X, UserHelper.getActiveUser(this)), false);

                // Users who have not rated see the enjoying-app dialog. It cannot be cancelled, so
                // the user must pick yes or no.
                if (!hasRatedApp) {
                    new CustomDialogFragment.Builder(this).setIcon(R.drawable.ic_thumbsup_large)
                            .setIconHeight(R.dimen.global_padding_4xlarge)
                            .setTitle(Html.fromHtml(getString(R.string.dialog_enjoying_app_title, App.getInstance(this).getProductName()), Html.FROM_HTML_MODE_LEGACY))
                            .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                                Utils.requestAppRating(ViewPagerActivity.this, true);
                                // Choosing yes requests a rating and stores the per-user flag, so
                                // later thresholds go straight to the else branch.
                                mSharedPreferences.edit().putBoolean(String.format(PREFS_HAS_RATED_APP_USER_X, UserHelper.getActiveUser(ViewPagerActivity.this)), true).apply();
                            })
                            .setNegativeButton(R.string.no, (dialogInterface, i) ->
                                    // Help us improve app dialog.
                                    displayHelpUsImproveDialog())
                            .setCancelable(false)
                            .create()
                            .show();

                    Analytics.getInstance().trackEvent(R.string.event_displayed_enjoying_app_dialog);
                } else {
                    // A user who has already rated skips the dialog and only gets requestAppRating
                    // with false.
                    Utils.requestAppRating(this, false);
                }
            }
        }
    }

    /**
     * Configures then displays the "Help us improve this app" dialog.
     */
    private void displayHelpUsImproveDialog() {
        // Shown each time the user answers no. The positive button opens a support email whose
        // body is the feedback text followed by app and device info. "Not now" only closes the
        // dialog.
        new CustomDialogFragment.Builder(this).setTitle(R.string.dialog_improve_app_title)
                .setSubTitle(R.string.dialog_improve_app_description)
                .setPositiveButton(R.string.dialog_improve_app_button, (dialog, which) -> {
                    // Start the email intent with a preselected body text to distinguish from normal feedback emails.
                    new Utils.SupportEmailIntentBuilder(ViewPagerActivity.this).setBody(getString(R.string.rate_app_feedback_body) + Utils.getAppAndDeviceInfo(ViewPagerActivity.this))
                            .startIntent();

                    Analytics.getInstance().trackEvent(R.string.event_tapped_provide_feedback);
                })
                .setNegativeButton(R.string.not_now, null)
                .create()
                .show();

        Analytics.getInstance().trackEvent(R.string.event_displayed_improve_app_dialog);
    }

    /**
     * @return {@code true} if this is regular flashcard {@link NavigationDestination}, {@code false} otherwise.
     */
    private boolean isRegularFlashcardDestination() {
        String destination = mNavigationItemAsset.getNavigationDestination();

        // True for flashcard destinations that are neither user quizzes nor learning modules.
        return NavigationDestination.isFlashcard(destination)
                && !NavigationDestination.isUserQuiz(destination)
                && !NavigationDestination.isLearningModule(destination);
    }

    /**
     * Update completed questions count. Regular flashcards use this count to determine whether to show the rate app
     * dialog. Also updates the checklist action and the study goal completion status.
     */
    private void updateCompletedQuestions() {
        Debug.v();

        // Check that we are just answering regular flashcards
        if (isRegularFlashcardDestination()) {
            // The pre-increment stores the new value. A stored 74 becomes 75, which is in
            // RATE_APP_DIALOG_ANSWERED_QUESTIONS, so the flag below is set.
            mSharedPreferences.edit().putInt(KEY_COMPLETED_QUESTIONS, ++mCompletedQuestions).apply();

            if (ArrayUtils.contains(RATE_APP_DIALOG_ANSWERED_QUESTIONS, mCompletedQuestions)) {
                // commit writes the flag synchronously, unlike the apply used for the counter.
                mSharedPreferences.edit().putBoolean(PREFS_SHOW_RATE_APP_DIALOG, true).commit();
            }

            // Since you answered a flashcard, check to see if we need to mark the study goal today completed.
            FlashcardAsset flashcardAsset = (FlashcardAsset) mAssets.get(mCurrentIndex);

            // Only check the study goal if rate limiting is off or the flashcard is purchased.
            if (!RateLimitHelper.getInstance(mContext).isRateLimitEnabled() ||
                    RateLimitHelper.getInstance(mContext).isFlashcardPurchased(flashcardAsset.getCategoryId(), flashcardAsset.getId(), mNavigationItemAsset.getNavigationDestination())) {
                StudyGoalHelper.checkStudyGoalCompletedForToday(mContext);
            }

            // Update the corresponding checklist item.
            ChecklistHelper.completedChecklistAction(mContext, "Answer Practice Questions", mCompletedQuestions);
        }
    }

    /**
     * Update text and progress in {@link ProgressMeter}.
     */
    private void updateProgress() {
        Debug.v();

        int completedCount = 0;

        // Earlier completed cards count toward the totals only when the data says all are
        // completed. Otherwise the totals cover just the assets in this pager.
        if (mProgressMeterData.isCompletedAll()) {
            completedCount = mProgressMeterData.getCompletedGreen() + mProgressMeterData.getCompletedYellow() + mProgressMeterData.getCompletedRed();
        }

        int remainingCount = mAssets.size();
        // Example: earlier counts of green 6, yellow 3 and red 1 give 10 completed. With 5 assets
        // and index 0 the meter shows "11 of 15".
        int totalCount = completedCount + remainingCount;
        int currentCount;

        // A zero total shows 0 rather than index + 1.
        if (totalCount == 0) {
            currentCount = 0;
        } else {
            // Offset the current position by the cards completed earlier.
            currentCount = completedCount + (mCurrentIndex + 1);
        }

        Debug.v("%d of %d", currentCount, totalCount);

        if (mProgressMeter != null) {
            mProgressMeter.updateProgressNumber(currentCount, totalCount);

            // Tag destinations draw a bar split by color, each segment summing the current and
            // earlier counts. Other destinations fill one color up to currentCount.
            if (usesTags()) {
                mProgressMeter.updateProgressBar(true,
                        totalCount,
                        mProgressMeterData.getRed() + mProgressMeterData.getCompletedRed(),
                        mProgressMeterData.getYellow() + mProgressMeterData.getCompletedYellow(),
                        mProgressMeterData.getGreen() + mProgressMeterData.getCompletedGreen());
            } else {
                // Single-color progress bar
                mProgressMeter.updateProgressBar(true, totalCount, currentCount);
            }

            // false means a page change and not an answer, so the halfway animation is not played
            // here.
            updateRateLimitUi(false);
        }
    }

    private void updateRateLimitUi(boolean cardFlipped) {
        Debug.v("cardFlipped: %b", cardFlipped);

        // Runs only for rate-limited destinations, which are the only ones with a credit view. It
        // reads the asset at mCurrentIndex.
        if (mCreditView != null && mAssets != null) {
            Asset asset = mAssets.get(mCurrentIndex);

            // Credits are shown only when rate limiting is on, the asset is a flashcard and that
            // flashcard is not purchased. Every other case hides the progress.
            boolean displayRateLimit = RateLimitHelper.getInstance(mContext).isRateLimitEnabled() && asset instanceof FlashcardAsset;

            if (displayRateLimit) {
                FlashcardAsset flashcardAsset = (FlashcardAsset) asset;

                // Don't display credits for purchased flashcards
                displayRateLimit = !RateLimitHelper.getInstance(mContext).isFlashcardPurchased(flashcardAsset.getCategoryId(), flashcardAsset.getId(), mNavigationItemAsset.getNavigationDestination());
            }

            Debug.v("displayRateLimit: %b", displayRateLimit);

            if (displayRateLimit) {
                // Show credit progress
                int currentCredits = RateLimitHelper.getInstance(mContext).getCurrentCredits();
                int totalCredits = RateLimitHelper.getInstance(mContext).getTotalCredits();

                mCreditView.setCreditProgressVisibility(true);
                // Passes the percentage of credits left plus its number as text. 5 of 20 credits
                // gives 25f and "5".
                mCreditView.setCreditProgress((currentCredits * 100f) / totalCredits, String.valueOf(currentCredits));

                if (cardFlipped) {
                    // The halfway flag is consumed: after the animation plays once it is reset to
                    // false.
                    if (RateLimitHelper.getInstance(mContext).getHalfway()) {
                        mCreditView.playHalfway();
                        RateLimitHelper.getInstance(mContext).setHalfway(false);
                    }
                }
            } else {
                // Hide credit progress
                mCreditView.setCreditProgressVisibility(false);
            }
        }
    }

    private void checkForRateLimit() {
        Debug.v();

        // The lock dialog is built only when rate limiting is on, the current asset is a
        // flashcard, no credits remain and the card is not purchased. Each other branch dismisses
        // any existing dialog.
        if (RateLimitHelper.getInstance(mContext).isRateLimitEnabled()) {
            Asset currentAsset = mAssets.get(mCurrentIndex);

            if (currentAsset instanceof FlashcardAsset) {
                if (!RateLimitHelper.getInstance(mContext).hasRemainingCredits()) {
                    FlashcardAsset flashcardAsset = (FlashcardAsset) currentAsset;

                    if (!RateLimitHelper.getInstance(mContext).isFlashcardPurchased(flashcardAsset.getCategoryId(), flashcardAsset.getId(), mNavigationItemAsset.getNavigationDestination())) {
                        Debug.v("Credit lock dialog exists: %b", mRateLimitLockDialogFragment != null);

                        // An existing dialog is left as it is, so repeated checks while locked do
                        // not stack dialogs or repeat the events.
                        if (mRateLimitLockDialogFragment == null) {
                            // Default copy
                            String title = mContext.getString(R.string.rate_limit_modal_title);
                            String subtitle = mContext.getString(R.string.rate_limit_modal_subtitle_x, RateLimitHelper.getInstance(mContext).getTotalCredits());
                            String buttonAffirmative = mContext.getString(R.string.rate_limit_modal_button_positive);
                            String buttonNegative = mContext.getString(R.string.rate_limit_modal_button_negative);

                            UserAsset activeUser = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext));

                            // Plan copy is used only when there is an active user and
                            // CatalogHelper reports that the card is not a base-plan flashcard for
                            // the user's purchase order type and classification.
                            boolean willUsePlanRateLimit = false;
                            if (activeUser != null) {
                                willUsePlanRateLimit = !CatalogHelper.isBasePlanAssetTypeFlashcard(mContext,
                                        flashcardAsset.getId(), PurchaseOrderHelper.getInstance(mContext).getPurchaseData().purchaseOrderTypeName, activeUser.getClassification());
                            }

                            if (willUsePlanRateLimit) {
                                // activeUser is non-null here, because willUsePlanRateLimit can
                                // only be true after the null check above.
                                for (CatalogPageAsset catalogPageAsset : CatalogHelper.getCatalogPagesForAssetTypeFlashcard(mContext, flashcardAsset.getId(), activeUser.getId())) {
                                    // The first catalog page with both a title and affirmative
                                    // button text supplies the copy. Its subtitle is taken even if
                                    // empty. The negative text replaces the default only when
                                    // non-empty.
                                    if (!TextUtils.isEmpty(catalogPageAsset.getRateLimitTitle()) && !TextUtils.isEmpty(catalogPageAsset.getRateLimitAffirmativeButtonText())) {
                                        // Set base plan copy over default copy
                                        title = catalogPageAsset.getRateLimitTitle();
                                        subtitle = catalogPageAsset.getRateLimitSubtitle();
                                        buttonAffirmative = catalogPageAsset.getRateLimitAffirmativeButtonText();
                                        if (!TextUtils.isEmpty(catalogPageAsset.getRateLimitNegativeButtonText())) {
                                            buttonNegative = catalogPageAsset.getRateLimitNegativeButtonText();
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // Load config values
                                try {
                                    // Otherwise the copy comes from the rate-limit modal product
                                    // variable. Any exception while loading or parsing is
                                    // swallowed, which keeps the default strings.
                                    RateLimitModalConfig rateLimitModalConfig = AssetFactory.createAssetFromResponse(RateLimitModalConfig.class, AssetHelper.loadProductVar(mContext, mContext.getString(R.string.rate_limit_modal_config), null));

                                    if (rateLimitModalConfig != null) {
                                        // Set config values over default copy
                                        title = rateLimitModalConfig.title;
                                        subtitle = rateLimitModalConfig.subtitle;
                                        buttonAffirmative = rateLimitModalConfig.button_positive;
                                        if (!TextUtils.isEmpty(rateLimitModalConfig.button_negative)) {
                                            buttonNegative = rateLimitModalConfig.button_negative;
                                        }
                                    }
                                } catch (Exception e) {
                                    // ignore
                                }
                            }

                            HashMap<String, String> properties = new HashMap<>();
                            properties.put(mContext.getString(R.string.property_source_type), "Flashcard");
                            properties.put(mContext.getString(R.string.property_source_id), String.valueOf(flashcardAsset.getId()));
                            properties.put(mContext.getString(R.string.property_rate_limit_quantity), String.valueOf(RateLimitHelper.getInstance(mContext).getTotalCredits()));

                            mRateLimitLockDialogFragment = new CustomDialogFragment.Builder(mContext)
                                    .setIcon(R.drawable.ic_rate_limit)
                                    .setIconHeight(R.dimen.modal_icon_size)
                                    .setTitle(title)
                                    .setSubTitle(subtitle)
                                    .setCancelable(false)
                                    .setCloseIcon(true)
                                    .setDisableAutoDismiss(true)
                                    .setPositiveButton(buttonAffirmative, (dialog, which) -> {
                                        Debug.v();

                                        Bundle extras = new Bundle();
                                        extras.putInt("key_extra_preferred_po_config_res", R.string.preferred_po_via_rate_limit);
                                        // Reads the asset at mCurrentIndex when the button is
                                        // tapped and passes a rate-limit source name plus a
                                        // preferred purchase-order config.
                                        FragmentFactory.showUpgradeScreen(mContext, (BaseAsset) mAssets.get(mCurrentIndex), mContext.getString(R.string.property_upgrade_screen_source_rate_limit_modal), null, extras);
                                    })
                                    .setNeutralButton(buttonNegative, (dialog, which) -> {
                                        Debug.v();

                                        // The negative button dismisses the dialog, tracks the
                                        // event with the same properties as the view event, then
                                        // finishes the activity.
                                        dismissRateLimitLockDialogFragment();

                                        // Track that the modal was dismissed
                                        Analytics.getInstance().trackEvent(R.string.event_dismissed_rate_limit_modal, properties);

                                        finish();
                                    })
                                    .create();

                            mRateLimitLockDialogFragment.show();

                            Analytics.getInstance().trackEvent(R.string.event_viewed_rate_limit_modal, properties);
                            // Each newly built lock dialog also increments a custom dimension
                            // counting how often the limit was hit.
                            Analytics.getInstance().incrementCustomDimension(Analytics.LocalyticsCustomDimensions.RATE_LIMIT_TIMES_HIT);
                        }
                    } else {
                        dismissRateLimitLockDialogFragment();
                    }
                } else {
                    dismissRateLimitLockDialogFragment();
                }
            } else {
                dismissRateLimitLockDialogFragment();
            }
        } else {
            dismissRateLimitLockDialogFragment();
        }
    }

    private void dismissRateLimitLockDialogFragment() {
        Debug.v("Dismissing credit lock dialog");

        // Does nothing when no dialog is held. Nulling the field lets the next lock build a fresh
        // dialog.
        if (mRateLimitLockDialogFragment != null) {
            mRateLimitLockDialogFragment.dismiss();
            mRateLimitLockDialogFragment = null;
        }
    }

    private void updateStats(int currentQuestion, FlashcardAsset flashcardAsset, CategoryAsset categoryAsset) {
        Debug.v();

        // Stats are kept only for a non-null flashcard with a category id above 0. Otherwise
        // nothing happens, not even haptic feedback.
        if (flashcardAsset != null) {
            int currentCategoryId = flashcardAsset.getCategoryId();
            if (currentCategoryId > 0) {
                String destination = mNavigationItemAsset.getNavigationDestination();
                boolean isCorrect = Utils.isAnsweredCorrectly(this, flashcardAsset);

                // Performing haptic feedback, respective to the correctness of the question.
                HapticFeedbackHelper.performHapticFeedback(mContext, isCorrect ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.REJECT);

                // Quiz groupings don't track category state
                if (NavigationDestination.isQuizGrouping(destination)) {
                    return;
                }

                // categoryAsset must be non-null from here on, because its parent id is read
                // without a check.
                int parentCategoryId = categoryAsset.getParentCategoryId();
                // The category is marked in progress while the pager has a page after the current
                // one, and completed at the last page.
                int status = mAdapter.hasNext(mPager.getCurrentItem()) ? CategoryStatus.getInstance(mContext).inProgress : CategoryStatus.getInstance(mContext).completed;

                Integer rightLimitIndex = ((AssetPagerAdapter) mAdapter).getPagingRightLimitIndex();

                // Only update right limit index for quizzes and scenario quizzes
                if ((NavigationDestination.isQuiz(destination)
                        || NavigationDestination.isUserQuiz(destination)
                        || NavigationDestination.isScenario(destination))
                        && rightLimitIndex != null
                        && currentQuestion == rightLimitIndex) {

                    // Increment right limit index to allow viewing of next Fragment
                    rightLimitIndex = currentQuestion + 1;
                } else {
                    rightLimitIndex = null;
                }

                Integer currentCategoryStreak = null;
                Integer parentCategoryStreak = null;

                if (isCorrect) {
                    if (currentCategoryId != 0) {
                        // Category and parent streaks increase separately. With no entry for the
                        // category, get returns 0, so the streak becomes 1.
                        currentCategoryStreak = mStreakMap.get(currentCategoryId) + 1;
                        mStreakMap.put(currentCategoryId, currentCategoryStreak);
                    }

                    if (parentCategoryId != 0) {
                        parentCategoryStreak = mStreakMap.get(parentCategoryId) + 1;
                        mStreakMap.put(parentCategoryId, parentCategoryStreak);
                    }

                    // The global streak under key 0 grows only outside quizzes, user quizzes and
                    // scenarios. The user's longest streak is updated when this run exceeds the
                    // stored value.
                    if (!NavigationDestination.isQuiz(destination) && !NavigationDestination.isUserQuiz(destination) && !NavigationDestination.isScenario(destination)) {
                        int globalStreak = mStreakMap.get(0) + 1;
                        mStreakMap.put(0, globalStreak);

                        // Update longest streak if needed
                        long longestStreak = AssetHelper.getLongestStreak(mContext, null);
                        if (longestStreak < globalStreak) {
                            AssetHelper.updateUserState(this, globalStreak);
                        }
                    }
                } else {
                    // Reset streak since it has been reported as incorrect.
                    mStreakMap.delete(0);
                    mStreakMap.delete(currentCategoryId);
                    mStreakMap.delete(parentCategoryId);
                }

                // Saves the status, the cap and the category streak, which stays null after a
                // wrong answer.
                AssetHelper.updateCategoryState(mContext, categoryAsset, status, rightLimitIndex, currentCategoryStreak);

                if (parentCategoryId != 0) {
                    categoryAsset = new CategoryAsset();
                    categoryAsset.setId(parentCategoryId);
                    // The parent is saved through a new CategoryAsset that carries only its id. It
                    // is always marked in progress, with 0 as the cap value.
                    AssetHelper.updateCategoryState(mContext, categoryAsset, CategoryStatus.getInstance(mContext).inProgress, 0, parentCategoryStreak);
                }
            }
        }
    }

    private boolean usesTags() {
        String destination = mNavigationItemAsset.getNavigationDestination();

        // True for flashcard or terminology destinations that are not user quizzes. These get
        // color-tagged progress instead of a single color.
        return (NavigationDestination.isFlashcard(destination) || NavigationDestination.isTerminology(destination))
                && !NavigationDestination.isUserQuiz(destination);
    }

    /**
     * @return {@code true} if the current destination supports sharing content
     */
    private boolean canShareContent() {
        // Sharing covers the tag destinations plus quizzes and scenarios. onCreate builds the
        // share data only for these.
        return usesTags()
                || NavigationDestination.isQuiz(mNavigationItemAsset.getNavigationDestination())
                || NavigationDestination.isScenario(mNavigationItemAsset.getNavigationDestination());
    }

    public boolean isSwipingEnabled() {
        Debug.v();

        // Reports the pager's user-input flag, which disableSwiping and enableSwiping set.
        return mPager.isUserInputEnabled();
    }
}
