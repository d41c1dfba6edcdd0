/*
 * Loads the list of categories for a navigation item in the background and totals study statistics
 * three ways: per category, for an optional parent category, and for the whole list in a
 * CategoryInfoHolder. doWork fixes the order of work. Purchase data is read first. setup then
 * picks the content URIs and which statistics to gather from the destination. loadCategoryData
 * collects the categories, and loadData fills in subcategories, streaks and counts. Counts come
 * from content-provider queries whose selections limit rows to a category and its subcategories by
 * id, once over all categories and once over purchased ones. The flags and URIs set by setup are
 * instance state that every later step reads.
 */
package com.qualadex.android.viewmodel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.MediaHelper;
import com.qualadex.android.PurchaseOrderHelper;
import com.qualadex.android.model.CategoriesSection;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.CategoryInfo;
import com.qualadex.android.model.CategoryInfoHolder;
import com.qualadex.android.model.CategoryState;
import com.qualadex.android.model.CategoryStatus;
import com.qualadex.android.model.CategoryTypeAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ParentCategoryInfo;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseContractHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class CategoriesViewModel extends BaseViewModel<CategoryInfoHolder> {

    /**
     * Bundle key holding a serializable HashSet<Integer> of category type ids; when present it
     * takes priority over every other way of picking types in loadCategoryData.
     */
    public static final String EXTRA_CATEGORIES_CATEGORY_TYPE_IDS = "extra_categories_category_type_ids";
    /**
     * Bundle key for the parent category id; a missing key reads as 0 through Bundle.getInt.
     */
    public static final String EXTRA_CATEGORIES_CATEGORY_ID       = "extra_categories_category_id";

    /** Arguments */
    private NavigationItemAsset mNavigationItemAsset;
    /**
     * Destinations whose navigation items supply the category type ids, used only when the item
     * has no type-id extra, is not progress_grouping and has a zero resource id.
     */
    private String[]            mSupportedDestinations;
    /**
     * When true, the parent category is loaded and wrapped as ParentCategoryInfo, so categories
     * after it in the list add their totals to it.
     */
    private boolean             bIncludeParentCategory;

    /** Private variables */
    private       boolean             mGetFilterStats;
    /**
     * Set for quiz destinations: each leaf category and each subcategory counts as one quiz, and
     * category state is loaded.
     */
    private       boolean             mGetQuizStats;
    /**
     * Set for progress destinations; with it, flashcard states are tallied and category state is
     * loaded as for quizzes.
     */
    private       boolean             mMyProgress;
    /**
     * Set for internal_quiz_review; the parent category itself is loaded as a list entry.
     */
    private       boolean             mSingleCategory;
    /**
     * Purchased and available category ids, read in doWork before any loading because every later
     * step filters by it.
     */
    private       PurchaseOrderHelper.Data mPurchaseData;
    /**
     * Rows counted to get totals; unanswered counts are this total minus the answered states.
     */
    private       Uri                 mModelUri;
    /**
     * Queried for per-item states. It is left null for attachment and learning-module
     * destinations, which set no stats flag, so loadStates is not reached for them.
     */
    private       Uri                 mStateUri;

    /**
     * Status ids resolved in setup; updateFilterStats compares against the red, yellow and green
     * ids, and the quiz counts compare against the completed id.
     */
    private FlashcardStatus mFlashcardStatus;
    private CategoryStatus  mCategoryStatus;

    /**
     * Tallies for the states of one selection: colour counts, bookmarked counts overall and per
     * colour, and correct and incorrect answers, filled by updateFilterStats.
     */
    private static class StatsHolder {
        int incorrect;
        int correct;
        int red;
        int yellow;
        int green;
        int saved;
        int savedRed;
        int savedYellow;
        int savedGreen;

        StatsHolder() {
            incorrect = 0;
            correct = 0;
            red = 0;
            yellow = 0;
            green = 0;
            saved = 0;
            savedRed = 0;
            savedYellow = 0;
            savedGreen = 0;
        }
    }

    /**
     * Builds the category id selections: [0] purchased categories only, [1] all categories.
     */
    public static String[] buildCategoryInfoSelections(@NonNull CategoryInfo categoryInfo,
            @NonNull ArrayList<CategoryInfo> subcategoryInfos, boolean showFavoritesSection) {
        // Both selections stay empty when there is no favorites section and no subcategories,
        // because the IN( prefix and closing parenthesis are written only when some id may be
        // listed.
        final StringBuilder selectionPurchased = new StringBuilder();
        final StringBuilder selectionAll = new StringBuilder();
        if (showFavoritesSection || subcategoryInfos.size() != 0) {
            selectionPurchased.append("categories.id" + " IN(");
            selectionAll.append("categories.id" + " IN(");
        }

        // Becomes true once an id has been written to the purchased list, so a comma is added
        // there only between two purchased ids.
        boolean bCatPurchased = false;
        if (showFavoritesSection) {
            int id = categoryInfo.getId();
            bCatPurchased = categoryInfo.isPurchased();
            if (bCatPurchased) {
                selectionPurchased.append(id);
            }
            selectionAll.append(id);
        }

        // Example: category 5 (not purchased) with purchased subcategories 7 and 9 and
        // showFavoritesSection true gives "categories.id IN(7,9)" for purchased and "categories.id
        // IN(5,7,9)" for all.
        for (int a = 0; a < subcategoryInfos.size(); a++) {
            final CategoryInfo subcategoryInfo = subcategoryInfos.get(a);
            // The all list needs a separator before every id but the first; the category's own id
            // counts as the first when the favorites section is shown.
            if (a != 0 || showFavoritesSection) {
                if (bCatPurchased && subcategoryInfo.isPurchased()) {
                    selectionPurchased.append(",");
                }
                selectionAll.append(",");
            }
            int subcategoryId = subcategoryInfo.getId();
            if (subcategoryInfo.isPurchased()) {
                selectionPurchased.append(subcategoryId);
                bCatPurchased = true;
            }
            selectionAll.append(subcategoryId);
        }
        if (showFavoritesSection || subcategoryInfos.size() != 0) {
            selectionPurchased.append(")");
            selectionAll.append(")");
        }
        return new String[] { selectionPurchased.toString(), selectionAll.toString() };
    }

    /**
     * For the four association URIs the count is taken over the item id column formatted by
     * formatQueryDistinctParameter; any other URI uses count(*). Returns 0 when the query gives no
     * cursor or no row.
     */
    public static int countRows(@NonNull Context context, @NonNull Uri uri, @Nullable String selection) {
        String countColumn = "*";
        if (uri.equals(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS)) {
            countColumn = DatabaseContractHelper.formatQueryDistinctParameter("flashcards.id");
        } else if (uri.equals(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_TOPICS)) {
            countColumn = DatabaseContractHelper.formatQueryDistinctParameter("topics.id");
        } else if (uri.equals(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS)) {
            countColumn = DatabaseContractHelper.formatQueryDistinctParameter("attachments.id");
        } else if (uri.equals(DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES)) {
            countColumn = DatabaseContractHelper.formatQueryDistinctParameter("learning_modules.id");
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, new String[] { "count(" + countColumn + ") AS count" }, selection, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Appends to categoryInfos the optional parent category, followed by the categories of each
     * chosen type set under the parent id.
     */
    private void loadCategoryData(@NonNull Context context, @NonNull ArrayList<CategoryInfo> categoryInfos) {
        Debug.v();

        // Determine parent category info
        int parentCategoryId = mNavigationItemAsset.getExtraBundle().getInt(EXTRA_CATEGORIES_CATEGORY_ID);
        String parentIds = String.valueOf(parentCategoryId);

        // Each set becomes one loadCategories call. The branches are tried in order and the first
        // match wins. progress_grouping yields one set per grouping type, while the other branches
        // yield a single set. When none match, the list stays empty and no typed categories are
        // loaded.
        ArrayList<HashSet<Integer>> categoryTypeIdSets = new ArrayList<>();
        if (mNavigationItemAsset.getExtraBundle().containsKey(EXTRA_CATEGORIES_CATEGORY_TYPE_IDS)) {
            HashSet<Integer> categoryTypeIds = new HashSet<>();
            //noinspection unchecked
            categoryTypeIds.addAll((HashSet<Integer>) mNavigationItemAsset.getExtraBundle().getSerializable(EXTRA_CATEGORIES_CATEGORY_TYPE_IDS));
            categoryTypeIdSets.add(categoryTypeIds);
        } else if (mNavigationItemAsset.getNavigationDestination().equalsIgnoreCase("progress_grouping")) {
            ArrayList<CategoryTypeAsset> categoryTypeAssets = AssetHelper.loadGroupingCategoryTypeAssets(context, mNavigationItemAsset.getResourceId());
            for (CategoryTypeAsset categoryTypeAsset : categoryTypeAssets) {
                HashSet<Integer> categoryTypeIds = new HashSet<>();
                categoryTypeIds.add(categoryTypeAsset.getId());
                categoryTypeIdSets.add(categoryTypeIds);
            }
        } else if (mNavigationItemAsset.getResourceId() != 0) {
            HashSet<Integer> categoryTypeIds = new HashSet<>();
            categoryTypeIds.add(mNavigationItemAsset.getResourceId());
            categoryTypeIdSets.add(categoryTypeIds);
        } else if (mSupportedDestinations != null) {
            ArrayList<NavigationItemAsset> supportedItemAssets
                    = AssetHelper.loadNavigationItems(context, mSupportedDestinations);
            HashSet<Integer> categoryTypeIds = new HashSet<>();
            for (NavigationItemAsset supportedItemAsset : supportedItemAssets) {
                categoryTypeIds.add(supportedItemAsset.getResourceId());
            }
            categoryTypeIdSets.add(categoryTypeIds);
        }

        // The parent is kept only if it is purchased or available. It is wrapped as
        // ParentCategoryInfo when bIncludeParentCategory is set, and otherwise added plain as the
        // single category.
        if (mSingleCategory || bIncludeParentCategory) {
            CategoryAsset categoryAsset = AssetHelper.loadCategory(context.getContentResolver(), parentCategoryId, false, mGetQuizStats || mMyProgress);
            CategoryInfo categoryInfo = new CategoryInfo(categoryAsset);
            boolean isPurchased = mPurchaseData.purchasedCategoryIds.contains(categoryInfo.getId());
            boolean isAvailable = mPurchaseData.availableCategoryIds.contains(categoryInfo.getId());
            if (isPurchased || isAvailable) {
                categoryInfos.add(bIncludeParentCategory ? new ParentCategoryInfo(categoryInfo) : categoryInfo);
            }
        }

        if (categoryTypeIdSets.size() != 0) {
            // Load category type data
            for (HashSet<Integer> categoryTypeIds : categoryTypeIdSets) {
                // Every type set is loaded under the same parent id, and the results are appended
                // after any parent entry added above.
                categoryInfos.addAll(AssetHelper.loadCategories(context.getContentResolver(),
                        categoryTypeIds, parentIds, null, mPurchaseData.purchasedCategoryIds,
                        mPurchaseData.availableCategoryIds, (mGetQuizStats || mMyProgress), false, false));
            }
        }
    }

    /**
     * Adds one category's totals to the holder, the category and, when given, parentCategoryInfo.
     * topLevel marks the first call for a category; only then is the category's own id put in the
     * selections, and for quizzes the category itself counted when it has no subcategories. Counts
     * are added onto existing values, so each category must pass through here once per load.
     */
    private void loadCategoryInfoData(@NonNull Context context, CategoryInfoHolder categoryInfoHolder,
            CategoryInfo parentCategoryInfo, CategoryInfo categoryInfo,
            ArrayList<CategoryInfo> subcategoryInfos, boolean topLevel) {
        Debug.v("topLevel: %b", topLevel);

        if (topLevel) {
            Debug.v("subcategory (title: %s, size: %d)", categoryInfo.getName(), categoryInfo.subcategoryInfos.size());

            int subcategorySize = categoryInfo.subcategoryInfos.size();
            // A top-level category with no subcategories is itself one quiz; its own purchase
            // state adds to quizFreeTotal and its own status to quizCompleted.
            if (mGetQuizStats && subcategorySize == 0) {
                categoryInfoHolder.quizTotal++;
                categoryInfo.quizTotal = categoryInfo.quizTotal + 1;

                if (categoryInfo.isPurchased()) {
                    categoryInfo.quizFreeTotal = categoryInfo.quizFreeTotal + 1;
                }

                if (categoryInfo.category_state_status_id == mCategoryStatus.completed) {
                    categoryInfoHolder.quizCompleted++;
                }
            }
        }

        int categorySize = subcategoryInfos.size();
        // Splits large subcategory lists so each IN list holds at most 70 subcategory ids. The
        // tail goes to a recursive call with topLevel false, and this call keeps the first 70.
        // Example: 150 subcategories run as chunks of 10, 70 and 70, and only the last chunk,
        // handled here at top level, adds the category's own id.
        if (categorySize > 70) {
            // Process subcategories beyond the first 70 in a separate pass
            loadCategoryInfoData(context, categoryInfoHolder, parentCategoryInfo, categoryInfo,
                    new ArrayList<>(subcategoryInfos.subList(70, categorySize)), false);
            subcategoryInfos = new ArrayList<>(subcategoryInfos.subList(0, 70));
            categorySize = subcategoryInfos.size();
        }

        // This loop does work only in quiz mode. Every subcategory counts once toward quizTotal,
        // purchased ones toward quizFreeTotal, and those with the completed status toward
        // quizCompleted.
        for (int a = 0; a < categorySize; a++) {
            final CategoryInfo subcategoryInfo;
            // For sub-categories, calculate values for statistics
            if (mGetQuizStats) {
                subcategoryInfo = subcategoryInfos.get(a);

                // Update total
                categoryInfoHolder.quizTotal++;
                categoryInfo.quizTotal = categoryInfo.quizTotal + 1;

                // Update free total
                if (subcategoryInfo.isPurchased()) {
                    categoryInfo.quizFreeTotal = categoryInfo.quizFreeTotal + 1;
                }

                // Update completed total
                if (subcategoryInfo.category_state_status_id == mCategoryStatus.completed) {
                    categoryInfoHolder.quizCompleted++;
                }
            }
        }

        // topLevel is passed as showFavoritesSection, so the recursive chunk calls leave out the
        // category's own id and its rows are counted once.
        String[] selections = buildCategoryInfoSelections(categoryInfo, subcategoryInfos, topLevel);

        // Skipped when both selections are empty, so an empty selection stays empty instead of
        // gaining a bare AND clause.
        if (topLevel || subcategoryInfos.size() > 0) {
            if (NavigationDestination.isAttachment(mNavigationItemAsset.getNavigationDestination())) {
                final String selectionAttachments = MediaHelper.getCategoriesSupportedAttachmentsQuerySelection();
                selections[0] = selections[0] + " AND " + selectionAttachments;
                selections[1] = selections[1] + " AND " + selectionAttachments;
            }
        }

        // Answered counts stay 0 when no stats are gathered, which makes the unanswered values
        // equal the full row counts.
        int allPurchasedCount = 0;
        int allTotalCount = 0;
        int allPurchasedRemaining = 0;
        int allTotalRemaining = 0;

        // States over all categories are added to the holder, the category and the parent; time is
        // added only to the holder and the category.
        if (mGetFilterStats || mMyProgress || mGetQuizStats) {
            // Calculate all states
            StatsHolder allStats = new StatsHolder();
            for (FlashcardState flashcardState : loadStates(context, selections[1])) {
                updateFilterStats(allStats, flashcardState);

                categoryInfoHolder.allTime += flashcardState.getTimeInSeconds();
                categoryInfo.time += flashcardState.getTimeInSeconds();
            }
            // Only red, yellow and green states count as answered; a state with any other status
            // id is not subtracted from the row count below.
            allTotalCount = allStats.red + allStats.yellow + allStats.green;
            categoryInfoHolder.allIncorrectTotal = categoryInfoHolder.allIncorrectTotal + allStats.incorrect;
            categoryInfoHolder.allCorrectTotal = categoryInfoHolder.allCorrectTotal + allStats.correct;
            categoryInfoHolder.allRedTotal = categoryInfoHolder.allRedTotal + allStats.red;
            categoryInfoHolder.allYellowTotal = categoryInfoHolder.allYellowTotal + allStats.yellow;
            categoryInfoHolder.allGreenTotal = categoryInfoHolder.allGreenTotal + allStats.green;
            categoryInfoHolder.allSavedTotal = categoryInfoHolder.allSavedTotal + allStats.saved;

            categoryInfo.incorrect = categoryInfo.incorrect + allStats.incorrect;
            categoryInfo.correct = categoryInfo.correct + allStats.correct;
            categoryInfo.red = categoryInfo.red + allStats.red;
            categoryInfo.yellow = categoryInfo.yellow + allStats.yellow;
            categoryInfo.green = categoryInfo.green + allStats.green;
            categoryInfo.saved = categoryInfo.saved + allStats.saved;
            categoryInfo.savedRed = categoryInfo.savedRed + allStats.savedRed;
            categoryInfo.savedYellow = categoryInfo.savedYellow + allStats.savedYellow;
            categoryInfo.savedGreen = categoryInfo.savedGreen + allStats.savedGreen;

            if (parentCategoryInfo != null) {
                parentCategoryInfo.incorrect = parentCategoryInfo.incorrect + allStats.incorrect;
                parentCategoryInfo.correct = parentCategoryInfo.correct + allStats.correct;
                parentCategoryInfo.red = parentCategoryInfo.red + allStats.red;
                parentCategoryInfo.yellow = parentCategoryInfo.yellow + allStats.yellow;
                parentCategoryInfo.green = parentCategoryInfo.green + allStats.green;
                parentCategoryInfo.saved = parentCategoryInfo.saved + allStats.saved;
                parentCategoryInfo.savedRed = parentCategoryInfo.savedRed + allStats.savedRed;
                parentCategoryInfo.savedYellow = parentCategoryInfo.savedYellow + allStats.savedYellow;
                parentCategoryInfo.savedGreen = parentCategoryInfo.savedGreen + allStats.savedGreen;
            }

            // Purchased states are read only for filter stats; otherwise allPurchasedCount stays 0
            // and unansweredPurchased becomes the whole purchased row count.
            if (mGetFilterStats) {
                // Calculate purchased states
                StatsHolder purchasedStats = new StatsHolder();
                for (FlashcardState flashcardState : loadStates(context, selections[0])) {
                    updateFilterStats(purchasedStats, flashcardState);
                }
                allPurchasedCount = purchasedStats.red + purchasedStats.yellow + purchasedStats.green;
                categoryInfoHolder.allRedPurchased = categoryInfoHolder.allRedPurchased + purchasedStats.red;
                categoryInfoHolder.allYellowPurchased = categoryInfoHolder.allYellowPurchased + purchasedStats.yellow;
                categoryInfoHolder.allGreenPurchased = categoryInfoHolder.allGreenPurchased + purchasedStats.green;
                categoryInfoHolder.allSavedPurchased = categoryInfoHolder.allSavedPurchased + purchasedStats.saved;

                categoryInfo.redPurchased = categoryInfo.redPurchased + purchasedStats.red;
                categoryInfo.yellowPurchased = categoryInfo.yellowPurchased + purchasedStats.yellow;
                categoryInfo.greenPurchased = categoryInfo.greenPurchased + purchasedStats.green;
                categoryInfo.savedPurchased = categoryInfo.savedPurchased + purchasedStats.saved;

                if (parentCategoryInfo != null) {
                    parentCategoryInfo.redPurchased = parentCategoryInfo.redPurchased + purchasedStats.red;
                    parentCategoryInfo.yellowPurchased = parentCategoryInfo.yellowPurchased + purchasedStats.yellow;
                    parentCategoryInfo.greenPurchased = parentCategoryInfo.greenPurchased + purchasedStats.green;
                    parentCategoryInfo.savedPurchased = parentCategoryInfo.savedPurchased + purchasedStats.saved;
                }
            }
        }

        // Example: a selection with 40 rows and states of 10 red, 5 yellow and 3 green leaves 22
        // unanswered.
        allPurchasedRemaining = countRows(context, mModelUri, selections[0]) - allPurchasedCount;
        allTotalRemaining = countRows(context, mModelUri, selections[1]) - allTotalCount;

        categoryInfoHolder.allUnansweredPurchased = categoryInfoHolder.allUnansweredPurchased + allPurchasedRemaining;
        categoryInfoHolder.allUnansweredTotal = categoryInfoHolder.allUnansweredTotal + allTotalRemaining;

        categoryInfo.unansweredPurchased = categoryInfo.unansweredPurchased + allPurchasedRemaining;
        categoryInfo.unansweredTotal = categoryInfo.unansweredTotal + allTotalRemaining;

        if (parentCategoryInfo != null) {
            parentCategoryInfo.unansweredPurchased = parentCategoryInfo.unansweredPurchased + allPurchasedRemaining;
            parentCategoryInfo.unansweredTotal = parentCategoryInfo.unansweredTotal + allTotalRemaining;
        }
    }

    /**
     * Makes two passes over the loaded list: the first fills subcategories and streaks, and the
     * second sorts the list and computes counts.
     */
    private void loadData(@NonNull Context context, CategoryInfoHolder categoryInfoHolder) {
        Debug.v();

        for (CategoryInfo categoryInfo : categoryInfoHolder.categoryInfoList) {
            Debug.v("Loading category info: %s", categoryInfo);
            // Starts from the category's stored streak, then raises it to the largest subcategory
            // streak.
            categoryInfo.longestStreak = categoryInfo.category_state_longest_streak;

            categoryInfo.subcategoryInfos = AssetHelper.loadCategorySubcategoriesRecursive(
                    context.getContentResolver(), categoryInfo, mPurchaseData, mGetQuizStats);
            for (CategoryInfo subcategoryInfo : categoryInfo.subcategoryInfos) {
                Debug.v("Adding subcategory (id: %d, name: %s)", subcategoryInfo.getId(), subcategoryInfo.getName());
                if (categoryInfo.longestStreak < subcategoryInfo.category_state_longest_streak) {
                    categoryInfo.longestStreak = subcategoryInfo.category_state_longest_streak;
                }
            }
            // In quiz or progress mode the category state replaces the status, streak and number.
            // longestStreak is overwritten with the state's value, which drops the subcategory
            // maximum taken above.
            if (mGetQuizStats || mMyProgress) {
                CategoryState categoryState = categoryInfo.getCategoryState();
                if (categoryState != null) {
                    categoryInfo.category_state_status_id = categoryState.getCategoryStatusId();
                    categoryInfo.category_state_longest_streak = categoryState.getLongestStreak();
                    categoryInfo.category_state_number = categoryState.getNumber();
                    categoryInfo.longestStreak = categoryState.getLongestStreak();
                }
            }

            // The holder keeps the highest streak over all categories, using each value after any
            // state override.
            if (categoryInfoHolder.allLongestStreak < categoryInfo.longestStreak) {
                categoryInfoHolder.allLongestStreak = categoryInfo.longestStreak;
            }
        }

        // Sorting runs after subcategories are loaded and before the counts, so the
        // ParentCategoryInfo test below sees the sorted order.
        PurchaseOrderHelper.sortCategoryInfos(categoryInfoHolder.categoryInfoList, mPurchaseData, bIncludeParentCategory, false);
        CategoryInfo parentCategoryInfo = null;

        // A ParentCategoryInfo is not counted itself; only categories after it in the list add
        // their totals to it. CategoriesSection entries are skipped.
        for (CategoryInfo categoryInfo : categoryInfoHolder.categoryInfoList) {
            if (categoryInfo instanceof ParentCategoryInfo) {
                parentCategoryInfo = categoryInfo;
            } else if (!(categoryInfo instanceof CategoriesSection)) {
                loadCategoryInfoData(context, categoryInfoHolder, parentCategoryInfo, categoryInfo, categoryInfo.subcategoryInfos, true);
            }
        }
    }

    /**
     * Reads every state row matching the selection from mStateUri with the bookmark projection. An
     * empty or null selection returns an empty list without querying, and a null cursor also gives
     * an empty list.
     */
    private ArrayList<FlashcardState> loadStates(@NonNull Context context, @Nullable String selection) {
        ArrayList<FlashcardState> flashcardStates = new ArrayList<>();
        if (!TextUtils.isEmpty(selection)) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(mStateUri, FlashcardState.PROJECTION_BOOKMARKS, selection, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    flashcardStates.add(new FlashcardState(cursor));
                }
                cursor.close();
            }
        }
        return flashcardStates;
    }

    /**
     * Resolves the status id sets, then picks the URIs and stats flags from the destination;
     * destinations not listed leave them unchanged.
     */
    private CategoryInfoHolder setup(@NonNull Context context) {
        Debug.v();
        final CategoryInfoHolder categoryInfoHolder = new CategoryInfoHolder();

        mFlashcardStatus = FlashcardStatus.getInstance(context);
        mCategoryStatus = CategoryStatus.getInstance(context);

        if (mNavigationItemAsset != null) {
            switch (mNavigationItemAsset.getNavigationDestination()) {
                // Progress destinations also receive everything the flashcard cases set, through
                // fall-through.
                case "progress_grouping":
                case "progress":
                    mMyProgress = true;
                    // fall through
                case "flashcards":
                case "flashcard_categories":
                case "terminology":
                case "term_categories":
                    mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS;
                    mStateUri = mModelUri;
                    mGetFilterStats = true;
                    break;
                // Review of a single quiz also receives the quiz settings through fall-through.
                case "internal_quiz_review":
                    mSingleCategory = true;
                    // fall through
                case "quizzes":
                case "quiz_categories":
                case "scenario_categories":
                    mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_FLASHCARDS;
                    mStateUri = mModelUri;
                    mGetQuizStats = true;
                    break;
                case "attachment_categories":
                    mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_ATTACHMENTS;
                    // No state URI and no stats flag, so only row counts are taken for these
                    // destinations.
                    mStateUri = null;
                    break;
                case "learning_module_categories":
                    mModelUri = DatabaseContract.ProductAssociations.CONTENT_URI_TYPE_LEARNING_MODULES;
                    mStateUri = null;
                    break;
            }
        }
        return categoryInfoHolder;
    }

    /**
     * Bookmarked states count toward saved whatever their colour, and also toward the matching
     * saved colour; the colour checks exclude each other. A null correct flag counts toward
     * neither correct nor incorrect.
     */
    private void updateFilterStats(StatsHolder statsHolder, FlashcardState flashcardState) {
        if (flashcardState.getBookmarked()) {
            statsHolder.saved++;
        }
        if (flashcardState.getFlashcardStatusId() == mFlashcardStatus.red) {
            statsHolder.red++;
            if (flashcardState.getBookmarked()) {
                statsHolder.savedRed++;
            }
        } else if (flashcardState.getFlashcardStatusId() == mFlashcardStatus.yellow) {
            statsHolder.yellow++;
            if (flashcardState.getBookmarked()) {
                statsHolder.savedYellow++;
            }
        } else if (flashcardState.getFlashcardStatusId() == mFlashcardStatus.green) {
            statsHolder.green++;
            if (flashcardState.getBookmarked()) {
                statsHolder.savedGreen++;
            }
        }
        Boolean apiCorrect = flashcardState.getCorrect();
        if (apiCorrect != null) {
            if (apiCorrect) {
                statsHolder.correct++;
            } else {
                statsHolder.incorrect++;
            }
        }
    }

    /**
     * Order matters here. Purchase data and setup must run first because loadCategoryData reads
     * mPurchaseData, mSingleCategory and the stats flags, and loadData needs the status ids. Each
     * logged time is measured from the same start, so the times are cumulative.
     */
    @Override
    CategoryInfoHolder doWork(@NonNull Context context) {
        Debug.v();

        long startTime = System.currentTimeMillis();
        mPurchaseData = PurchaseOrderHelper.getInstance(context).getPurchaseData();
        Debug.v("typeName: %s, available: %s", mPurchaseData.purchaseOrderTypeName, mPurchaseData.availableOrderAssets.size());
        Debug.v("Loading purchase receipts time: %dms", (System.currentTimeMillis() - startTime));
        CategoryInfoHolder categoryInfoHolder = setup(context);
        loadCategoryData(context, categoryInfoHolder.categoryInfoList);
        Debug.v("Loading category time: %dms", (System.currentTimeMillis() - startTime));
        loadData(context, categoryInfoHolder);
        Debug.v("Total loading time: %dms", (System.currentTimeMillis() - startTime));

        return categoryInfoHolder;
    }

    /**
     * Sets the arguments for the ViewModel.
     *
     * @param navigationItemAsset      Display item.
     * @param supportedDestinations Supported destinations for item.
     * @param includeParent         Whether to include parent category.
     */
    public void setArguments(@NonNull NavigationItemAsset navigationItemAsset, boolean includeParent, String... supportedDestinations) {
        // Must be called before doWork, since loadCategoryData dereferences mNavigationItemAsset.
        mNavigationItemAsset = navigationItemAsset;
        mSupportedDestinations = supportedDestinations;
        bIncludeParentCategory = includeParent;
    }
}
