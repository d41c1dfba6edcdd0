/*
 * Seeds a course with Seed.course before each test, then calls view models' loadDataForTest
 * against TestStore's context and checks what comes back. Extra rows go in with TestStore.put as
 * single-quoted JSON, and widget assets are parsed from the same kind of JSON by the widget
 * helper. Several tests change the store between two loads to see the result follow it. The day
 * rollover test instead calls loadData and polls getData().getValue() with TestHost.waitFor. It
 * changes the default time zone and restores it in a finally block.
 */
package com.qualadex.android.viewmodel;

import static com.qualadex.android.TestHost.waitFor;
import static com.qualadex.android.TestStore.context;
import static com.qualadex.android.TestStore.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.model.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * The home screen's view models on a seeded store: navigation, dashboards and widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardViewModelsTest {

    @Before
    public void seed() {
        Seed.course();
    }

    /**
     * Quotes are swapped so JSON can be written inline. Escaped quotes inside a config survive as
     * JSON escapes: 'config':'{\'user_profile_config\':5}' becomes
     * "config":"{\"user_profile_config\":5}", a string holding JSON.
     */
    private static DashboardWidgetAsset widget(String json) {
        return com.qualadex.android.AssetFactory.createAssetFromResponse(DashboardWidgetAsset.class, json.replace('\'', '"'));
    }

    @Test
    public void bottomNavigationKeepsOwnedItemsAndTheTrialUsersUpgradeItem() {
        // The LinkedHashMap keeps the order the items were added, so its keys can be compared as a
        // list.
        LinkedHashMap<Integer, NavigationItemAsset> items = new BottomNavigationViewModel().loadDataForTest(context());
        // Item 4 is not owned; the Study dashboard is shown to the Premium trial, which owns it.
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(items.keySet()));
        assertEquals("Study", items.get(2).getExtraBundle().getString("key_dashboard_name"));
        assertEquals("dashboard_nav", items.get(1).getExtraBundle().getString(BottomNavigationViewModel.KEY_NAVIGATION_GROUP_NAME));

        // With no active user the navigation comes back empty.
        UserHelper.setActiveUser(context(), 0);
        assertTrue(new BottomNavigationViewModel().loadDataForTest(context()).isEmpty());
    }

    @Test
    public void dashboardWidgetsOfHomeDropTheChecklistWhenATodoListIsThere() {
        DashboardWidgetViewModel viewModel = new DashboardWidgetViewModel();
        // Without arguments naming a navigation item there are no widgets to load.
        assertTrue(viewModel.loadDataForTest(context()).isEmpty());

        Bundle args = new Bundle();
        NavigationItemAsset home = AssetHelper.loadNavigationItem(context(), "1");
        args.putParcelable("key_navigation_item_asset", home);
        viewModel.setArguments(args);
        List<DashboardWidgetAsset> widgets = viewModel.loadDataForTest(context());
        // Only widgets 30 and 32 remain for the home item, in that order.
        assertEquals(Arrays.asList(30, 32), Arrays.asList(widgets.get(0).getId(), widgets.get(1).getId()));
    }

    @Test
    public void navigationItemsOfAGroupCarryOwnershipAndCounts() {
        WidgetViewModel widgetViewModel = new WidgetViewModel();
        widgetViewModel.setArguments(new NavigationItemAsset(), 0, true);
        // An empty navigation item gives no widget data.
        assertNull(widgetViewModel.loadDataForTest(context()));

        NavigationItemViewModel viewModel = new NavigationItemViewModel();
        viewModel.setNavigationGroupAssetId(1);
        ArrayList<NavigationItemAsset> items = viewModel.loadDataForTest(context());
        // Group 1 has four items; the first is owned and the last is not.
        assertEquals(4, items.size());
        assertTrue(items.get(0).isPurchased());
        assertFalse(items.get(3).isPurchased());
        // Quizzes lists the two top-level categories of type 1, of which the free one is owned.
        assertEquals(2, items.get(3).getExtraBundle().getInt("key_nav_item_count"));
        assertEquals(1, items.get(3).getExtraBundle().getInt("key_nav_item_purchased_count"));
    }

    @Test
    public void activityTrackerCountsTodaysAnswersAgainstTheStudyGoal() {
        ActivityTrackerViewModel viewModel = new ActivityTrackerViewModel();
        // The config string is not valid JSON, yet loading still returns data; the values below
        // are what the seeded course yields.
        viewModel.setDashboardWidgetAsset(widget("{'id':1,'widget_type':'activity_tracker','config':'not json'}"));
        ActivityTrackerViewModel.Data data = viewModel.loadDataForTest(context());
        assertEquals(15, data.dailyStudyGoal);
        assertEquals(0, data.studyGoalCompletedToday);
        assertEquals(3, data.activityTrackerConfig.today_suggested_goals.size());
        // A trial user can still upgrade, so the rate-limit card shows.
        assertTrue(data.activityTrackerConfig.rateLimitVisible);

        FlashcardAsset flashcard = AssetHelper.loadFlashcard(context(), 1, 10, true, false, false, false);
        // One right answer to flashcard 1 adds one to today's count.
        AssetHelper.updateFlashcardState(context(), flashcard, 3, true, 20, null, null);
        data = viewModel.loadDataForTest(context());
        assertEquals(1, data.studyGoalCompletedToday);
        // The per-day counts are keyed by the date string getFormattedDate gives for now.
        assertEquals(Integer.valueOf(1), data.questionsAnsweredCounts.get(QuestionsAnsweredCountState.getFormattedDate(System.currentTimeMillis())));
    }

    @Test
    public void activityTrackerTellsTheWidgetWhenOnlyTodaysCountChanged() {
        // Today as far west and as far east as the clocks go: two dates, with 4 and 6 answers
        long now = System.currentTimeMillis();
        // The default zone is saved so the finally block can put it back for other tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Etc/GMT-14 is UTC+14 and Etc/GMT+12 is UTC-12, 26 hours apart, so the two formatted
            // dates for the same instant always differ.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            String east = QuestionsAnsweredCountState.getFormattedDate(now);
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            // While the default is the western zone, its date gets 4 answers and the eastern date
            // gets 6.
            put(QuestionsAnsweredCountState.class, "[{'date':'" + QuestionsAnsweredCountState.getFormattedDate(now) + "','count':4},{'date':'" + east + "','count':6}]");
            ActivityTrackerViewModel viewModel = new ActivityTrackerViewModel();
            viewModel.setDashboardWidgetAsset(widget("{'id':1,'widget_type':'activity_tracker','config':'{}'}"));
            viewModel.loadData(context());
            // loadData returns before the data is ready, so the test polls until a value is
            // posted.
            waitFor(() -> viewModel.getData().getValue() != null);
            assertEquals(4, viewModel.getData().getValue().studyGoalCompletedToday);

            // The day rolls over with the same counts and goal: the new day's count still comes in
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            viewModel.loadData(context());
            // Waiting for 6 shows a second load posts the new day's count.
            waitFor(() -> viewModel.getData().getValue().studyGoalCompletedToday == 6);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void startWidgetOffersTheStartCardsUntilAnsweredThenTheStartCategory() {
        WidgetStartViewModel viewModel = new WidgetStartViewModel();
        // The start widget's config comes from the first loaded dashboard widget and is parsed
        // into a WidgetStartConfig.
        viewModel.setWidgetStartConfig(com.qualadex.android.AssetFactory.createAssetFromResponse(WidgetStartConfig.class,
                AssetHelper.loadDashboardWidgetAssets(context()).get(0).getConfig()));
        WidgetStartViewModel.Data data = viewModel.loadDataForTest(context());
        assertFalse(data.completedStartFlashcards);
        assertEquals(1, data.flashcardAssets.get(0).getId());

        // After flashcard 1 is answered the start cards count as done, one state is counted and
        // flashcard 3 is offered first.
        AssetHelper.updateFlashcardState(context(), data.flashcardAssets.get(0), 3, true, 5, null, null);
        data = viewModel.loadDataForTest(context());
        assertTrue(data.completedStartFlashcards);
        assertEquals(1, data.statesCount);
        assertEquals(3, data.flashcardAssets.get(0).getId());
    }

    @Test
    public void countdownShowsAFutureTestDateOnly() {
        put(UserProfileConfigurationAsset.class, "[{'id':5,'name':'Test date','user_profile_column_name':'test_date'}]");
        // The value is a date ten Seed.DAY spans from now, formatted with Locale.US so the digits
        // are ASCII.
        put(UserProfileStateEntry.class, "[{'column_name':'test_date','value':'"
                + new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(System.currentTimeMillis() + 10 * Seed.DAY)) + "'}]");
        CountdownViewModel viewModel = new CountdownViewModel();
        viewModel.setDashboardWidgetAsset(widget("{'id':2,'name':'Exam','config':'{\\'user_profile_config\\':5}'}"));
        // The widget name leads the text, followed by a day count.
        assertTrue(viewModel.loadDataForTest(context()).startsWith("Exam: "));
        assertTrue(viewModel.loadDataForTest(context()).contains(" days"));

        // A past test date makes the countdown return null.
        put(UserProfileStateEntry.class, "[{'column_name':'test_date','value':'2001-01-01'}]");
        assertNull(viewModel.loadDataForTest(context()));
    }

    @Test
    public void upgradeBannerShowsForTheTrialAndHidesOnceTheTopPlanIsPaid() {
        WidgetUpgradeViewModel viewModel = new WidgetUpgradeViewModel();
        // Takes the first dashboard widget loaded for 21.
        viewModel.setDashboardWidgetAsset(AssetHelper.loadDashboardWidgetAssets(context(), 21).get(0));
        WidgetUpgradeViewModel.BuyWidgetData data = viewModel.loadDataForTest(context());
        assertTrue(data.displayBanner);
        assertEquals("Unlock", data.title);
        assertEquals("https://img/60.png", data.iconUrl);

        // A paid, non-trial receipt for order 102 leaves no upgrade available, and the banner is
        // hidden.
        put(PurchaseReceiptAsset.class, "[{'id':2,'purchase_order_id':102,'user_id':7,'purchased_at':1,'trial':false}]");
        assertEquals(UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE, UserHelper.getUpgradeStatus(context()).status);
        assertFalse(viewModel.loadDataForTest(context()).displayBanner);
    }

    @Test
    public void catalogWidgetRecommendsUnboughtAddOnsOfThePlanThenTheConfiguredPages() {
        // Page 1 is tied to purchase order 200; page 2 has no order.
        put(CatalogPageAsset.class, "[{'id':1,'purchase_order_id':200,'title':'Pharm pack','visibility':true},{'id':2,'title':'Other','visibility':true}]");
        WidgetCatalogViewModel viewModel = new WidgetCatalogViewModel();
        // The config lists page 2 first and page 1 second.
        viewModel.setDashboardWidgetAsset(widget("{'id':3,'config':'[{\\'catalog_page_id\\':2,\\'order\\':1},{\\'catalog_page_id\\':1,\\'order\\':2}]'}"));
        ArrayList<CatalogPageAsset> pages = viewModel.loadDataForTest(context());
        // Page 1 comes before the configured order while it is recommended.
        assertEquals(Arrays.asList(1, 2), pages.stream().map(CatalogPageAsset::getId).collect(Collectors.toList()));

        // Once the add-on is bought it is no longer recommended.
        put(PurchaseReceiptAsset.class, "[{'id':3,'purchase_order_id':201,'user_id':7,'purchased_at':1}]");
        pages = viewModel.loadDataForTest(context());
        // With page 1 no longer recommended, the pages follow the configured order: 2, then 1.
        assertEquals(Arrays.asList(2, 1), pages.stream().map(CatalogPageAsset::getId).collect(Collectors.toList()));
    }

    @Test
    public void checklistIsTheFirstUnfinishedOneAndRecordsTheAccountStep() {
        // Checklist 4 has two items linked to navigation items 1 and 2; checklist 5 has none.
        put(ChecklistAsset.class, "[{'id':4,'display_name':'Start','checklist_items':[{'id':40,'action':'Create Account','navigation_item_id':1},"
                + "{'id':41,'action':'Set Study Goal','navigation_item_id':2}]},{'id':5,'checklist_items':[]}]");
        ChecklistViewModel viewModel = new ChecklistViewModel();
        viewModel.setArguments(new NavigationItemAsset(), false, 5, 4);
        // No checklist state is stored yet, so nothing is returned.
        assertNull(viewModel.loadDataForTest(context()));

        // A state for checklist 4 with nothing completed.
        put(ChecklistState.class, "[{'checklist_id':4,'completed_checklist_item_ids':[]}]");
        ChecklistAsset checklist = viewModel.loadDataForTest(context());
        assertEquals(4, checklist.getId());
        assertEquals("internal_study_goal", checklist.getChecklistItems().get(1).getNavigationItemAsset().getNavigationDestination());
        // Loading the checklist records item 40, the Create Account step, in its stored state.
        assertTrue(AssetHelper.loadChecklist(context(), 4).getChecklistState().getCompletedChecklistItemIds().contains(40));
    }

    @Test
    public void decksAndCardsOfAWidget() {
        // Deck 8 belongs to widget 33 and deck 9 to widget 34, so only deck 8 should load.
        put(DeckAsset.class, "[{'id':8,'title':'Series','dashboard_widget_id':33},{'id':9,'title':'Elsewhere','dashboard_widget_id':34}]");
        put(CardAsset.class, "[{'id':80,'deck_id':8,'asset_type':'Attachment','asset_id':60}]");
        DecksAndCardsViewModel viewModel = new DecksAndCardsViewModel();
        viewModel.setDashboardWidgetAsset(widget("{'id':33}"));
        ArrayList<DeckAsset> decks = viewModel.loadDataForTest(context());
        assertEquals(1, decks.size());
        // The card's asset is the seeded attachment 60, named "Icon".
        assertEquals("Icon", ((AttachmentAsset) decks.get(0).getCards().get(0).getAsset()).getName());
    }
}
