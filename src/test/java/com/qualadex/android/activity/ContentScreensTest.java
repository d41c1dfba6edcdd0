/*
 * Robolectric tests that launch the home screen or a question set on the seed account's synced
 * data, tap a widget or a question's control, and then build the started activity from the intent
 * the source activity recorded. The test then checks the texts that activity shows. Assertions
 * compare whole lists from TestHost.texts, or positions within them, so they depend on the order
 * in which texts returns the views' strings.
 */
package com.qualadex.android.activity;

import static com.qualadex.android.TestHost.texts;
import static com.qualadex.android.TestHost.waitFor;
import static com.qualadex.android.activity.CardSetTest.idle;
import static com.qualadex.android.activity.CardSetTest.open;
import static com.qualadex.android.activity.CardSetTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.qualadex.android.R;
import com.qualadex.android.SeedStore;
import com.qualadex.android.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The screens the home screen's widgets and the question pages open on the seed account's data:
 * the social proof details, the study goal, a topic embedded before a question and an exhibit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ContentScreensTest {

    /**
     * Runs before each test, starting the host first and then syncing the seed's home data, so
     * every test launches on the same data.
     */
    @Before
    public void syncSeedAccount() throws Exception {
        TestHost.start();
        SeedStore.syncHome();
    }

    /** The texts shown, without the line break that ends an HTML paragraph. */
    private static List<String> shown(View view) {
        // Trimming drops the trailing line break an HTML paragraph leaves, so texts compare
        // exactly; a blank text stays in the list as an empty string.
        return texts(view).stream().map(String::trim).collect(Collectors.toList());
    }

    @Test
    public void socialProofTapShowsTheFourCountsInFullWithTheirLabels() {
        HomeWidgetActivity home = TestHost.launchHome().get();
        // The widget fills in after launch, so the test polls until the social proof header
        // appears before reading its counts.
        waitFor(() -> texts(home.findViewById(R.id.widgets)).contains("Studying with you"));
        // The counts are small enough that the widget's shortened ones are the same
        List<String> widget = texts(home.findViewById(R.id.widgets));
        // The four counts are the four texts right after the header: with the header at index 3,
        // subList(4, 8) gives indices 4 to 7.
        List<String> counts = widget.subList(widget.indexOf("Studying with you") + 1, widget.indexOf("Studying with you") + 5);
        ((View) home.findViewById(R.id.members_studying).getParent().getParent()).performClick();

        // The details screen is built from the intent the home activity recorded as started, so
        // the tap's extras decide what it shows.
        ViewActivity details = Robolectric.buildActivity(ViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Each count must come back exactly as the widget showed it, each followed by its label,
        // in the widget's order.
        assertEquals(List.of(counts.get(0), "Studying now", counts.get(1), "Members", counts.get(2), "Questions answered", counts.get(3), "Answered today"),
                texts(details.findViewById(R.id.container)));
    }

    @Test
    public void moreOptionsSetsAGoalThatTheTrackerShowsOnReturn() {
        ActivityController<HomeWidgetActivity> controller = TestHost.launchHome();
        HomeWidgetActivity home = controller.get();
        // The card may be inflated after launch, so the wait checks both that it exists and that
        // it shows the default goal.
        waitFor(() -> home.findViewById(R.id.progress_card) != null && texts(home.findViewById(R.id.progress_card)).contains("Goal: 20 questions"));
        home.findViewById(R.id.view_all).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        ViewActivity screen = Robolectric.buildActivity(ViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Goal: 20 questions", texts(screen.findViewById(R.id.container)).get(0));
        ((EditText) screen.findViewById(R.id.goal_input)).setText("35");
        screen.findViewById(R.id.button_save).performClick();
        assertEquals("Goal: 35 questions", texts(screen.findViewById(R.id.container)).get(0));

        // Pausing and resuming the home activity makes it reload, after which the tracker must
        // show the saved goal of 35.
        controller.pause().resume();
        waitFor(() -> texts(home.findViewById(R.id.progress_card)).contains("Goal: 35 questions"));
    }

    @Test
    public void aQuestionShowsItsEmbedBeforeTopicsContentBeforeItself() {
        // 504 with its pharmacy label, and 505 on the next page
        ViewPagerActivity set = open("flashcards", 302);
        List<String> question = shown(row(set, 0).itemView);
        // If the stem were missing, at would be -1 and the get below would throw rather than pass.
        int at = question.indexOf("Ordered: 50 mg. On hand: 25 mg tablets. How many tablets?");
        // The embedded label's content must sit immediately before the question stem.
        assertEquals("Metoprolol tartrate 25 mg tablets. Take as directed.", question.get(at - 1));
        // Only the embed's content is shown, not its heading.
        assertFalse(question.contains("Pharmacy label"));
    }

    @Test
    public void aQuestionsDeckChipOpensTheDecksCards() {
        // 502, the set's second question
        ViewPagerActivity set = open("flashcards", 301);
        ((ViewPager2) set.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        idle();
        ViewGroup chips = row(set, 0).itemView.findViewById(R.id.associations_holder);
        assertEquals(List.of("Go further"), texts(chips));
        chips.getChildAt(0).performClick();

        // The deck screen is built from the intent the chip tap recorded, and its sections load
        // asynchronously.
        AssetDescriptionActivity deck = Robolectric.buildActivity(AssetDescriptionActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
        waitFor(() -> texts(deck.findViewById(R.id.container)).contains("Getting started"));
        assertEquals(List.of("Go further", "Modules and quizzes", "Medication administration", "A guided module", "Approx. 15 mins",
                "Cardiac quiz", "Two quick questions", "Approx. 5 mins", "Getting started", "Back to the first deck", "3 items - Approx. 20 mins",
                "Drug handbook"), texts(deck.findViewById(R.id.container)));
    }

    @Test
    public void theExhibitButtonOpensTheExhibitsPages() {
        // 501's vital signs
        ViewPagerActivity set = open("flashcards", 301);
        Button exhibit = row(set, 0).itemView.findViewById(R.id.btn_exhibit);
        assertEquals("Vital signs", exhibit.getText().toString());
        exhibit.performClick();

        ViewPagerActivity exhibits = Robolectric.buildActivity(ViewPagerActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
        idle();
        // ViewPager2's FragmentStateAdapter tags each fragment "f" followed by its item id, so
        // "f0" is the first exhibit page.
        View page = exhibits.getSupportFragmentManager().findFragmentByTag("f0").requireView();
        assertEquals(List.of("Vital signs at 0800", "Apical pulse 52, blood pressure 104/68, respirations 16."), shown(page));
    }
}
