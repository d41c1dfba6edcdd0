/*
 * Opens the home activity on its Study tab with the seed account synced, checks the widgets' texts
 * and follows taps into the screens they start. openStudyTab sets the mHome and mContainer fields
 * that assertWidget and tap read, so each test calls it first. After a tap, the test reads the
 * intent the activity queued. Where it builds a screen from that intent, it lays out the screen's
 * RecyclerView so that rows exist to read and click. The configured qualifiers give a tall window
 * for the home screen.
 */
package com.qualadex.android.activity;

import static com.qualadex.android.TestHost.texts;
import static com.qualadex.android.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.qualadex.android.R;
import com.qualadex.android.SeedStore;
import com.qualadex.android.TestHost;
import com.qualadex.android.fragment.AssetDescriptionListFragment;
import com.qualadex.android.model.AssetDescription;
import com.qualadex.android.model.NavigationItemAsset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The widgets of the Study tab's dashboards ("Practice", "Pro tools"), on the home screen, with
 * the seed account's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class StudyDashboardWidgetsTest {

    /**
     * Set by openStudyTab and null until that method runs.
     */
    private HomeWidgetActivity mHome;
    /**
     * The home content area whose texts assertWidget and tap search.
     */
    private View mContainer;

    @Before
    public void syncSeedAccount() throws Exception {
        TestHost.start();
        SeedStore.syncHome();
    }

    /**
     * Opens the home screen's Study tab at one of its inner tabs.
     */
    private void openStudyTab(int innerTab) {
        mHome = TestHost.launchHome().get();
        mContainer = mHome.findViewById(R.id.container);
        ((BottomNavigationView) mHome.findViewById(R.id.bottom_navigation)).setSelectedItemId(101);
        // The inner tabs appear only once the Study tab's content has loaded, so the test waits
        // for the TabLayout to exist and be visible before it selects one.
        waitFor(() -> mHome.findViewById(R.id.tabs) != null && mHome.findViewById(R.id.tabs).getVisibility() == View.VISIBLE);
        ((TabLayout) mHome.findViewById(R.id.tabs)).getTabAt(innerTab).select();
    }

    /** Waits for a widget's texts, one after the other, on the tab. */
    private void assertWidget(List<String> expected) {
        try {
            // indexOfSubList needs the expected texts as one consecutive run somewhere in the
            // container's texts, so widgets before or after it don't matter.
            waitFor(() -> Collections.indexOfSubList(texts(mContainer), expected) >= 0);
        } catch (AssertionError notShown) {
            // If the run never appears, comparing against the whole text list fails with a message
            // that shows what was on screen instead of a bare timeout.
            assertEquals(expected, texts(mContainer));
        }
    }

    /** Taps the row that shows this title. */
    private Intent tap(String title) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text without regard to case and also matches longer texts
        // that contain the title. The click goes to the parent of the first match, and the lookup
        // throws if nothing matched.
        mContainer.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        // Reads and removes the intent the home activity started, so each tap's intent is read
        // once.
        return shadowOf(mHome).getNextStartedActivity();
    }

    private static NavigationItemAsset navigationItem(Intent intent) {
        return intent.getBundleExtra(BaseActivity.KEY_INTENT_EXTRA).getParcelable(BaseActivity.KEY_NAVIGATION_ITEM_ASSET);
    }

    /** The deck screen's row at this position, laid out. */
    static View deckRow(AssetDescriptionActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Every call measures the list again. The 4000 px height lays out more rows than a screen
        // would; a row outside the laid-out area has no view holder, and the lookup then returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static AssetDescriptionActivity openDeckScreen(Intent intent) {
        AssetDescriptionActivity screen = Robolectric.buildActivity(AssetDescriptionActivity.class, intent).setup().get();
        // Waits until the list has loaded. Both decks, 400 and 401, travel in every intent these
        // tests open with, so "Cardiac quiz" is always among the texts.
        waitFor(() -> texts(screen.findViewById(R.id.container)).contains("Cardiac quiz"));
        return screen;
    }

    @Test
    public void decksOpenTheirDeckScreenWhereACardOpensItsConfigsDestinationOrItsAsset() {
        openStudyTab(0);
        // Each deck row shows its title and an item count.
        assertWidget(List.of("Decks", "Getting started", "3 items", "Go further", "3 items"));

        Intent intent = tap("Go further");
        assertEquals(AssetDescriptionActivity.class.getName(), intent.getComponent().getClassName());
        NavigationItemAsset list = navigationItem(intent);
        ArrayList<AssetDescription> decks = list.getExtraBundle().getParcelableArrayList(AssetDescriptionListFragment.KEY_ASSET_DESCRIPTIONS_LIST);
        // The intent carries both decks in order, together with the index of the tapped one: 1 for
        // "Go further".
        assertEquals(List.of(400, 401), List.of(decks.get(0).getId(), decks.get(1).getId()));
        assertEquals(1, list.getExtraBundle().getInt(AssetDescriptionListFragment.KEY_ASSET_DESCRIPTIONS_INDEX));

        // Each deck is followed by its cards, drawn with their meta data
        AssetDescriptionActivity screen = openDeckScreen(intent);
        // Positions 0 and 4 hold the two decks' header rows, and positions 1 to 3 hold the first
        // deck's cards between them.
        assertEquals(List.of("Getting started", "Read, listen, then practise", "Drug handbook"), texts(deckRow(screen, 0)));
        assertEquals(List.of("Beta blockers", "Read the basics", "1 min read \u2022 Easy", "Drug handbook"), texts(deckRow(screen, 1)));
        assertEquals(List.of("Cardiac medications", "0 categories"), texts(deckRow(screen, 3)));
        assertEquals(List.of("Go further", "Modules and quizzes"), texts(deckRow(screen, 4)));

        // With a config: its destination; without: the card's topic
        deckRow(screen, 3).performClick();
        NavigationItemAsset questions = navigationItem(shadowOf(screen).getNextStartedActivity());
        assertEquals(List.of("flashcards", 301), List.of(questions.getNavigationDestination(), questions.getResourceId()));
        // Row 1 has no config, so it opens its topic, 600.
        deckRow(screen, 1).performClick();
        NavigationItemAsset topic = navigationItem(shadowOf(screen).getNextStartedActivity());
        assertEquals(List.of("topic", 600), List.of(topic.getNavigationDestination(), topic.getResourceId()));
    }

    @Test
    public void cardsWithoutAConfigOpenTheirAssetByType() {
        openStudyTab(0);
        assertWidget(List.of("Decks", "Getting started"));
        AssetDescriptionActivity screen = openDeckScreen(tap("Getting started"));

        // 411: its audio lesson in the player; 414: its quiz grouping's questions
        deckRow(screen, 2).performClick();
        NavigationItemAsset audio = navigationItem(shadowOf(screen).getNextStartedActivity());
        assertEquals(List.of("audio", 700), List.of(audio.getNavigationDestination(), audio.getResourceId()));
        deckRow(screen, 6).performClick();
        // The quiz grouping's intent targets the pager directly.
        Intent grouping = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), grouping.getComponent().getClassName());
        assertEquals(List.of("internal_quiz_grouping", 900), List.of(navigationItem(grouping).getNavigationDestination(), navigationItem(grouping).getResourceId()));

        // 415: the deck it names, alone on its deck screen
        deckRow(screen, 7).performClick();
        Intent deck = shadowOf(screen).getNextStartedActivity();
        assertEquals(AssetDescriptionActivity.class.getName(), deck.getComponent().getClassName());
        ArrayList<AssetDescription> decks = navigationItem(deck).getExtraBundle().getParcelableArrayList(AssetDescriptionListFragment.KEY_ASSET_DESCRIPTIONS_LIST);
        // The named deck arrives as a list holding only deck 400.
        assertEquals(List.of(400), List.of(decks.get(0).getId()));

        // 413: a learning module opens only through a config
        deckRow(screen, 5).performClick();
        // The empty queue shows the tap started nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aDeckRowsContentSourceOpensTheSourcesScreen() {
        openStudyTab(0);
        assertWidget(List.of("Decks", "Getting started"));
        AssetDescriptionActivity screen = openDeckScreen(tap("Getting started"));

        // The click goes to the source holder inside the deck row and not to the row itself, so
        // the sources screen opens.
        deckRow(screen, 0).findViewById(R.id.content_source_holder).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(List.of("internal_content_source", 1500), List.of(navigationItem(intent).getNavigationDestination(), navigationItem(intent).getResourceId()));
        ViewActivity source = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
        // Waits for the source screen to load before comparing its full text list.
        waitFor(() -> texts(source.findViewById(R.id.container)).contains("Drug handbook"));
        assertEquals(List.of("Drug handbook", "The reference behind the rationales", "https://reference.example/handbook"),
                texts(source.findViewById(R.id.container)));
    }

    @Test
    public void catalogShowsTheRecommendedAddOnsAndOpensTheUpgradeScreenForOne() {
        openStudyTab(0);
        // The catalog widget lists its heading, then each add-on's title, name, subtitle and
        // button text, in that order.
        assertWidget(List.of("More to study", "Recommended add-on", "Medication safety pack", "Dosage and safety", "Add to plan",
                "One more month", "Extend access", "Extend"));

        NavigationItemAsset upgrade = navigationItem(tap("Medication safety pack"));
        assertEquals("purchase_order", upgrade.getNavigationDestination());
        assertEquals(1412, upgrade.getResourceId());
    }

    @Test
    public void questionsAnsweredShowsTheSyncedCountsLatestDayFirst() {
        openStudyTab(0);
        // The later day's count, 14, is listed before the earlier day's count, 8.
        assertWidget(List.of("Questions answered", "2025-03-04", "14", "2025-03-03", "8"));
    }

    @Test
    public void navigationItemsOfTheConfigsGroupOpenTheirDestinationsAndAudioLessonsPlaysItsAttachments() {
        // Inner tab 2 holds the config's navigation group.
        openStudyTab(2);
        assertWidget(List.of("Study links", "Audio lessons", "Cardiac medications", "Learning modules"));

        Intent intent = tap("Audio lessons");
        NavigationItemAsset audioLessons = navigationItem(intent);
        assertEquals("attachment_categories", audioLessons.getNavigationDestination());
        assertEquals(32, audioLessons.getResourceId());

        // Its category list: the category's row plays the category's attachments
        ViewActivity lessons = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
        // Waits for the category list to load before reading its texts.
        waitFor(() -> texts(lessons.findViewById(R.id.container)).contains("2 items"));
        assertEquals(List.of("Audio lessons", "Listen on the go", "2 items"), texts(lessons.findViewById(R.id.container)));
        ((RecyclerView) lessons.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Intent player = shadowOf(lessons).getNextStartedActivity();
        assertEquals(AssetDescriptionActivity.class.getName(), player.getComponent().getClassName());
        ArrayList<AssetDescription> playlist = navigationItem(player).getExtraBundle().getParcelableArrayList(AssetDescriptionListFragment.KEY_ASSET_DESCRIPTIONS_LIST);
        // The playlist holds both attachments, 700 and 701, and starts at index 0.
        assertEquals(List.of(700, 701), List.of(playlist.get(0).getId(), playlist.get(1).getId()));
        assertEquals(0, navigationItem(player).getExtraBundle().getInt(AssetDescriptionListFragment.KEY_ASSET_DESCRIPTIONS_INDEX));
    }
}
