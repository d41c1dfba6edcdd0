/*
 * Runs the study view models on Robolectric against the store seeded by Seed.course. Each test
 * sets a model's arguments, calls loadDataForTest with the test context and asserts on what it
 * returns. Some tests first record answers or states through AssetHelper, or put extra rows, so
 * the load sees them. Several tests call loadDataForTest again after changing the store or the
 * arguments, and expect the new load to reflect the change.
 */
package com.qualadex.android.viewmodel;

import static com.qualadex.android.TestStore.context;
import static com.qualadex.android.TestStore.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.model.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The view models of the card sets and reviews, on a seeded store.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyViewModelsTest {

    @Before
    public void seed() {
        // Writes the course rows before every test, so the expected counts below are worked out
        // from the seed plus whatever that test adds.
        Seed.course();
    }

    /**
     * The view models read their target from the item's destination and resource id; the name is
     * "Item <id>" so a shown item is never unnamed.
     */
    private static NavigationItemAsset item(int id, String destination, int resourceId) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setId(id);
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        item.setName("Item " + id);
        return item;
    }

    /**
     * Records an answer to the flashcard as it belongs to the given category, with the status id,
     * whether it was right and the seconds spent.
     */
    private static void answer(int flashcardId, int categoryId, int status, boolean correct, int seconds) {
        AssetHelper.updateFlashcardState(context(), AssetHelper.loadFlashcard(context(), flashcardId, categoryId, true, false, true, false),
                status, correct, seconds, null, null);
    }

    @Test
    public void flashcardLoadsWithinItsCategoryAndBookmarksToggle() {
        FlashcardAssetViewModel flashcardViewModel = new FlashcardAssetViewModel();
        // Flashcard 1 has no association with category 20, so no flashcard is expected.
        flashcardViewModel.setArguments(1, 20, "flashcards", true, false);
        assertNull(flashcardViewModel.loadDataForTest(context()));
        flashcardViewModel.setArguments(2, 10, "flashcards", true, true);
        FlashcardAsset flashcard = flashcardViewModel.loadDataForTest(context());
        assertEquals(10, flashcard.getCategoryId());
        assertEquals(2, flashcard.getAnswers().size());
        // Flashcard 2 comes with its two seeded answers and, not yet answered, status 0.
        assertEquals(0, flashcard.getFlashcardState().getFlashcardStatusId());

        BookmarkStateViewModel bookmarkViewModel = new BookmarkStateViewModel();
        // A null favourite state yields no bookmark; true then false give a live and then a
        // deleted bookmark for the same flashcard and category.
        bookmarkViewModel.setArguments(2, 10, null);
        assertNull(bookmarkViewModel.loadDataForTest(context()));
        // The fragment passes the new favourite state.
        bookmarkViewModel.setArguments(2, 10, true);
        assertFalse(bookmarkViewModel.loadDataForTest(context()).isDeleted());
        bookmarkViewModel.setArguments(2, 10, false);
        assertTrue(bookmarkViewModel.loadDataForTest(context()).isDeleted());

        CategoryAssetViewModel categoryViewModel = new CategoryAssetViewModel();
        // Resource id 0 on the item; the category comes from the id 11 argument.
        categoryViewModel.setArguments(item(9, "flashcards", 0), 11);
        assertEquals("Cardio 2", categoryViewModel.loadDataForTest(context()).getName());
    }

    @Test
    public void reviewFlashcardsComeWithTheirAnswersSelectedAsAnswered() {
        // Flashcard 2 in category 10 is recorded as answered wrong with status 1 in 9 seconds,
        // with answer 22 chosen.
        AssetHelper.updateFlashcardState(context(), AssetHelper.loadFlashcard(context(), 2, 10, true, false, false, false), 1, false, 9, "[22]", null);
        FlashcardAssetsViewModel viewModel = new FlashcardAssetsViewModel();
        viewModel.setArguments(item(1, "internal_quiz_review", 10));
        ArrayList<FlashcardAsset> flashcards = viewModel.loadDataForTest(context());
        // Category 10 holds flashcards 1 and 2, so index 1 is flashcard 2, whose second answer
        // (22) is the one marked selected.
        assertEquals(2, flashcards.size());
        assertFalse(flashcards.get(1).getAnswers().get(0).isSelected());
        assertTrue(flashcards.get(1).getAnswers().get(1).isSelected());

        // Grouping 99 has no rows, so the list is empty rather than null.
        viewModel.setArguments(item(1, "internal_quiz_grouping_review", 99));
        assertTrue(viewModel.loadDataForTest(context()).isEmpty());
    }

    @Test
    public void quizReviewCategoryStatsCountColoursAndUnanswered() {
        // Flashcard 1 in Cardio is answered red (1) and wrong in 10 seconds, and flashcard 3 in
        // Cardio 2 green (3) and right in 20 seconds.
        answer(1, 10, 1, false, 10);
        answer(3, 11, 3, true, 20);
        NavigationItemAsset review = item(1, "internal_quiz_review", 10);
        // The review's category id also goes in the extra bundle under the key the categories
        // model reads.
        review.getExtraBundle().putInt(CategoriesViewModel.EXTRA_CATEGORIES_CATEGORY_ID, 10);
        CategoriesViewModel viewModel = new CategoriesViewModel();
        viewModel.setArguments(review, false);
        CategoryInfoHolder holder = viewModel.loadDataForTest(context());

        CategoryInfo cardio = holder.categoryInfoList.get(0);
        assertEquals("Cardio", cardio.getName());
        assertEquals(1, holder.allRedTotal);
        assertEquals(1, holder.allGreenTotal);
        assertEquals(1, holder.allCorrectTotal);
        assertEquals(1, holder.allIncorrectTotal);
        // Three flashcards in Cardio and its subcategory, two answered.
        assertEquals(1, holder.allUnansweredTotal);
        // The time is 10 + 20 = 30 seconds, summed over Cardio and its subcategory.
        assertEquals(30, holder.allTime);
    }

    @Test
    public void customQuizzesListTheirStatusAndReviewTheirScore() {
        // Quiz 70 uses its own category 50 with flashcards 1 and 3, so answers are recorded
        // against 50 and not the seeded categories.
        put(UserQuizAsset.class, "[{'id':70,'quiz_name':'Mine','category_id':50,'review_after_finish':true,'flashcard_ids':[1,3],'created_at':1}]");
        FlashcardAsset first = AssetHelper.loadFlashcard(context(), 1, 50, true, false, true, false);
        // Only flashcard 1 is answered in category 50, right and in 40 seconds.
        AssetHelper.updateFlashcardState(context(), first, 3, true, 40, null, null);

        CustomQuizViewModel quizzes = new CustomQuizViewModel();
        NavigationItemAsset parent = item(6, "custom_quiz", 0);
        quizzes.setNavigationItemAsset(parent);
        // While the parent item is not purchased, the quiz is expected to lead to the upgrade
        // screen and to read "Not started".
        assertEquals("upgrade", quizzes.loadDataForTest(context()).get(0).getNavigationDestination());
        assertEquals("Not started", quizzes.loadDataForTest(context()).get(0).getExtraBundle().getString(CustomQuizViewModel.EXTRA_CUSTOM_QUIZ_STATUS_TEXT));
        CategoryAsset quizCategory = new CategoryAsset();
        quizCategory.setId(50);
        // Marks category 50 in progress and the parent as purchased, so the next load points at
        // the quiz in category 50 and reads "In progress".
        AssetHelper.updateCategoryState(context(), quizCategory, CategoryStatus.getInstance(context()).inProgress, 1, 1);
        parent.setPurchased(true);
        NavigationItemAsset quiz = quizzes.loadDataForTest(context()).get(0);
        assertEquals("internal_user_quiz_item_quiz_style", quiz.getNavigationDestination());
        assertEquals(50, quiz.getResourceId());
        assertEquals("In progress", quiz.getExtraBundle().getString(CustomQuizViewModel.EXTRA_CUSTOM_QUIZ_STATUS_TEXT));

        CustomQuizReviewViewModel review = new CustomQuizReviewViewModel();
        review.setArguments(item(70, "internal_custom_quiz_review", 50));
        CustomQuizReviewViewModel.LoaderData data = review.loadDataForTest(context());
        // Both quiz flashcards come back; the totals expect one correct answer and 40 seconds,
        // both from flashcard 1.
        assertEquals(2, data.flashcardAssets.size());
        assertEquals(1, data.categoryInfoHolder.allCorrectTotal);
        assertEquals(1, data.categoryInfoHolder.allIncorrectTotal);
        assertEquals(40, data.categoryInfoHolder.allTime);
    }

    @Test
    public void customQuizBuilderListsTopCategoriesWithChildrenOwnedFirst() {
        NavigationItemAsset builder = item(6, "custom_quiz_builder", 0);
        // The builder is told it was opened from the custom quiz list with resource id 1.
        builder.getExtraBundle().putString("key_bundle_extra_custom_quiz_source_navigation_destination", "custom_quiz");
        builder.getExtraBundle().putInt("key_bundle_extra_custom_quiz_source_resource_id", 1);
        CustomQuizBuilderViewModel viewModel = new CustomQuizBuilderViewModel();
        viewModel.setNavigationItemAsset(builder);
        ArrayList<CategoryInfo> categories = viewModel.loadDataForTest(context());
        // Only top-level categories come first, in their seeded order: Cardio (order 1), then
        // Pharm (order 2).
        assertEquals(Arrays.asList("Cardio", "Pharm"), Arrays.asList(categories.get(0).getName(), categories.get(1).getName()));
        // Cardio is tied to the Free plan and counts as purchased; Pharm is tied only to Pro,
        // which the user does not hold.
        assertTrue(categories.get(0).isPurchased());
        assertEquals("Cardio 2", categories.get(0).subcategoryInfos.get(0).getName());
        assertFalse(categories.get(1).isPurchased());
    }

    @Test
    public void groupingsTabsTopicsScenarioAndDescriptions() {
        put(TopicAsset.class, "[{'id':90,'title':'Case','topic_type':'Scenario'},{'id':91,'title':'Reading'}]");
        // Grouping 1 is tied to category type 1; grouping 2 is its child tab holding topic 91.
        put(GroupingAsset.class, "[{'id':1,'name':'Tray','category_type_id':1},{'id':2,'name':'Tab','parent_id':1}]");
        put(GroupingItemAsset.class, "[{'id':1,'grouping_id':2,'asset_type':'Topic','asset_id':91}]");
        put(ProductAssociationAsset.class, "[{'id':9,'category_id':10,'asset_type':'Topic','asset_id':90}]");
        put(ContentSourceAsset.class, "[{'id':3,'name':'Journal'}]");

        GroupingViewModel groupings = new GroupingViewModel();
        groupings.setCategoryTypeId(1);
        // Only grouping 1 names category type 1, so one grouping is expected.
        assertEquals(1, groupings.loadDataForTest(context()).size());
        AssetTrayTabsViewModel tabs = new AssetTrayTabsViewModel();
        tabs.setGroupingId(1);
        GroupingAsset tab = tabs.loadDataForTest(context()).get(0);
        assertEquals("Reading", ((TopicAsset) tab.getAssets().get(0)).getTitle());

        ScenarioReviewViewModel scenario = new ScenarioReviewViewModel();
        scenario.setArguments(item(1, "internal_scenario_review", 10));
        // Topic 90, the Scenario, is associated with category 10 and not with 20, so category 20
        // gives null.
        assertEquals(90, scenario.loadDataForTest(context()).getId());
        scenario.setArguments(item(1, "internal_scenario_review", 20));
        assertNull(scenario.loadDataForTest(context()));

        ContentSourceViewModel source = new ContentSourceViewModel();
        source.setContentSourceId(3);
        assertEquals("Journal", source.loadDataForTest(context()).getName());

        AssetDescriptionListViewModel descriptions = new AssetDescriptionListViewModel();
        descriptions.setAssetDescriptions(new ArrayList<>(Arrays.asList(AssetHelper.loadTopicAsset(context(), 91),
                AssetHelper.loadAttachment(context(), 60))));
        ArrayList<AssetDescription> loaded = descriptions.loadDataForTest(context());
        // Display titles come from the topic's title and the attachment's name.
        assertEquals(Arrays.asList("Reading", "Icon"), Arrays.asList(loaded.get(0).getDisplayTitle(), loaded.get(1).getDisplayTitle()));
    }

    @Test
    public void upgradeScreenOffersThePlansAboveTheOwnedOne() {
        PurchaseOrderUpgradeViewModel viewModel = new PurchaseOrderUpgradeViewModel();
        viewModel.setType("Subscription");
        // Free, Premium and Pro are all of the Subscription type, so three plans are expected; no
        // order type is named "Tiered Pricing", so that list is empty.
        assertEquals(3, viewModel.loadDataForTest(context()).size());
        viewModel.setType("Tiered Pricing");
        assertTrue(viewModel.loadDataForTest(context()).isEmpty());

        // A Premium receipt with no expiry and no trial flag; only Pro, at level 2 above Premium's
        // level 1, is then expected on the upgrade screen.
        put(PurchaseReceiptAsset.class, "[{'id':2,'purchase_order_id':101,'user_id':7,'purchased_at':1}]");
        ArrayList<PurchaseOrderAsset> offered = AssetHelper.loadPurchaseOrdersUpgradeScreen(context().getContentResolver(), "Subscription");
        assertEquals(1, offered.size());
        assertEquals(102, offered.get(0).getId());
    }

    @Test
    public void answeredCountsByDay() {
        QuestionAnsweredCountsViewModel viewModel = new QuestionAnsweredCountsViewModel();
        // No count rows exist yet, so the map is empty.
        assertTrue(viewModel.loadDataForTest(context()).isEmpty());
        put(QuestionsAnsweredCountState.class, "[{'date':'2024-03-09','count':12}]");
        answer(1, 10, 2, true, 3);
        assertEquals(Integer.valueOf(12), viewModel.loadDataForTest(context()).get("2024-03-09"));
        // The stored date keeps its count of 12, and answering one flashcard adds exactly one more
        // entry.
        assertEquals(2, viewModel.loadDataForTest(context()).size());
    }
}
